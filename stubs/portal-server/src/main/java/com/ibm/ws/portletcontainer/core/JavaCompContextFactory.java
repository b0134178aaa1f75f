/*
 * Stand-in for the portal server's naming, as far as a CDI application reads it: during a
 * portlet request, java:comp/BeanManager is the BeanManager that the portlet's application keeps
 * in its servlet context. Nothing else is bound.
 */
package com.ibm.ws.portletcontainer.core;

import java.lang.reflect.Proxy;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NameNotFoundException;
import javax.naming.OperationNotSupportedException;
import javax.naming.spi.InitialContextFactory;
import javax.servlet.ServletContext;

public class JavaCompContextFactory implements InitialContextFactory {

    static final String BEAN_MANAGER = "java:comp/BeanManager";

    public Context getInitialContext(Hashtable<?, ?> environment) {
        return (Context) Proxy.newProxyInstance(JavaCompContextFactory.class.getClassLoader(), new Class<?>[] { Context.class },
                (proxy, method, args) -> {
                    if (method.getName().equals("close")) {
                        return null;
                    }
                    if (!method.getName().equals("lookup")) {
                        throw new OperationNotSupportedException(method.getName());
                    }
                    ServletContext application = PortletRequestScopeFilter.application();
                    Object bound = BEAN_MANAGER.equals(String.valueOf(args[0])) && application != null
                            ? application.getAttribute("javax.enterprise.inject.spi.BeanManager") : null;
                    if (bound == null) {
                        throw new NameNotFoundException(String.valueOf(args[0]));
                    }
                    return bound;
                });
    }
}
