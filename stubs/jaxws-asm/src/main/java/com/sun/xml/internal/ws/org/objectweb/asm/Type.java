/*
 * Stand-in for the old JDK's internal copy of ASM's Type: the members IoTracer calls, handed on to
 * the real ASM's Type.
 */
package com.sun.xml.internal.ws.org.objectweb.asm;

import java.lang.reflect.Method;

/**
 * Unlike ASM's Type, this wrapper keeps Object's equals and hashCode, so two wrappers of the same
 * type are not equal.
 */
public final class Type {
    public static final int VOID = org.objectweb.asm.Type.VOID;
    public static final int INT = org.objectweb.asm.Type.INT;
    public static final int LONG = org.objectweb.asm.Type.LONG;
    public static final int OBJECT = org.objectweb.asm.Type.OBJECT;

    private final org.objectweb.asm.Type type;

    private Type(final org.objectweb.asm.Type type) {
        this.type = type;
    }

    public static String getMethodDescriptor(final Method method) {
        return org.objectweb.asm.Type.getMethodDescriptor(method);
    }

    public static Type[] getArgumentTypes(final Method method) {
        final org.objectweb.asm.Type[] types = org.objectweb.asm.Type.getArgumentTypes(method);
        final Type[] result = new Type[types.length];
        for (int i = 0; i < types.length; i++) {
            result[i] = new Type(types[i]);
        }
        return result;
    }

    public static Type getReturnType(final Method method) {
        return new Type(org.objectweb.asm.Type.getReturnType(method));
    }

    public int getSort() {
        return type.getSort();
    }

    @Override
    public String toString() {
        return type.toString();
    }
}
