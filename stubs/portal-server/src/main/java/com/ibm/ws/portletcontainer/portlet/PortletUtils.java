/*
 * Stand-in for the portal server's portlet container utilities: the container's real servlet
 * objects behind a portlet's context and requests, reached here through Apache Pluto's own
 * accessors.
 */
package com.ibm.ws.portletcontainer.portlet;

import com.ibm.wsspi.webcontainer.servlet.IServletContext;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.net.MalformedURLException;

import javax.portlet.PortletContext;
import javax.portlet.PortletRequest;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

import org.apache.pluto.container.PortletInvokerService;
import org.apache.pluto.container.PortletRequestContext;
import org.apache.pluto.container.driver.DriverPortletContext;

public final class PortletUtils {

    private PortletUtils() {
    }

    /** The web application's ServletContext behind the portlet context, as an IServletContext. */
    public static ServletContext getServletContext(PortletContext portletContext) {
        final ServletContext servletContext = ((DriverPortletContext) portletContext).getServletContext();
        final IServletContext.WebAppConfig config = () -> {
            try {
                return servletContext.getResource("/WEB-INF/beans.xml") != null;
            } catch (MalformedURLException e) {
                return false;
            }
        };
        InvocationHandler handler = (proxy, method, args) -> {
            if (method.getName().equals("getWebAppConfig")) {
                return config;
            }
            try {
                return method.invoke(servletContext, args);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
        };
        return (ServletContext) Proxy.newProxyInstance(PortletUtils.class.getClassLoader(),
                new Class<?>[] { IServletContext.class }, handler);
    }

    /** The servlet request that the container dispatched the portlet request in. */
    public static HttpServletRequest getHttpServletRequest(PortletRequest request) {
        PortletRequestContext context = (PortletRequestContext) request.getAttribute(PortletInvokerService.REQUEST_CONTEXT);
        return context.getServletRequest();
    }
}
