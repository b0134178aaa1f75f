/*
 * Stand-in for the old JDK's internal copy of ASM's Opcodes: the real ASM's constants.
 */
package com.sun.xml.internal.ws.org.objectweb.asm;

public interface Opcodes extends org.objectweb.asm.Opcodes {
}
