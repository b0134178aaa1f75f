/*
 * Stand-in for the old JDK's internal copy of ASM's ClassWriter: the members IoTracer calls, handed
 * on to the real ASM's ClassWriter.
 */
package com.sun.xml.internal.ws.org.objectweb.asm;

public class ClassWriter {
    private final org.objectweb.asm.ClassWriter writer;

    public ClassWriter(final int flags) {
        writer = new org.objectweb.asm.ClassWriter(flags);
    }

    public void visit(final int version, final int access, final String name, final String signature, final String superName,
            final String[] interfaces) {
        writer.visit(version, access, name, signature, superName, interfaces);
    }

    public MethodVisitor visitMethod(final int access, final String name, final String descriptor, final String signature,
            final String[] exceptions) {
        return new MethodVisitor(writer.visitMethod(access, name, descriptor, signature, exceptions));
    }

    public void visitEnd() {
        writer.visitEnd();
    }

    public byte[] toByteArray() {
        return writer.toByteArray();
    }
}
