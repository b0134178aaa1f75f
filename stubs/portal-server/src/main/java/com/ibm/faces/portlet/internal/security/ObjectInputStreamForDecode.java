/*
 * Stand-in for the portal server's object stream for the bridge's encoded state: it resolves
 * classes through the web application's class loader (the thread's context class loader).
 */
package com.ibm.faces.portlet.internal.security;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;

public class ObjectInputStreamForDecode extends ObjectInputStream {

    public ObjectInputStreamForDecode(InputStream in) throws IOException {
        super(in);
    }

    @Override
    protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        if (loader == null) {
            return super.resolveClass(desc);
        }
        try {
            return Class.forName(desc.getName(), false, loader);
        } catch (ClassNotFoundException e) {
            return super.resolveClass(desc);
        }
    }
}
