/*
 * Stand-in for the old JDK's internal copy of ASM's MethodVisitor: hands every call on to the real
 * ASM's method visitor.
 */
package com.sun.xml.internal.ws.org.objectweb.asm;

import org.objectweb.asm.Opcodes;

public class MethodVisitor extends org.objectweb.asm.MethodVisitor {

    MethodVisitor(final org.objectweb.asm.MethodVisitor methodVisitor) {
        super(Opcodes.ASM9, methodVisitor);
    }
}
