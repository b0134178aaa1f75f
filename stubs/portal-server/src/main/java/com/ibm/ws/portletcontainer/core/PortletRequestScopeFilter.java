/*
 * Stand-in for the portal server's part in running a portlet: each portlet request is a request
 * of the portlet's web application, whose request listeners hear it begin and end, as they do
 * for the application's own requests (a CDI container starts its request scope so). Apache Pluto
 * includes the portlet's servlet, and Tomcat tells no listener of an include: this filter does,
 * through the application's Tomcat context. It also marks the thread as running a request of the
 * application, for the naming (JavaCompContextFactory) to tell the application's own names.
 */
package com.ibm.ws.portletcontainer.core;

import com.ibm.ws.portletcontainer.portlet.PortletUtils;

import java.io.IOException;
import java.lang.reflect.Field;

import javax.portlet.ActionRequest;
import javax.portlet.ActionResponse;
import javax.portlet.EventRequest;
import javax.portlet.EventResponse;
import javax.portlet.PortletException;
import javax.portlet.PortletRequest;
import javax.portlet.RenderRequest;
import javax.portlet.RenderResponse;
import javax.portlet.ResourceRequest;
import javax.portlet.ResourceResponse;
import javax.portlet.filter.ActionFilter;
import javax.portlet.filter.EventFilter;
import javax.portlet.filter.FilterChain;
import javax.portlet.filter.FilterConfig;
import javax.portlet.filter.RenderFilter;
import javax.portlet.filter.ResourceFilter;
import javax.servlet.ServletContext;
import javax.servlet.ServletRequest;

import org.apache.catalina.Context;
import org.apache.pluto.container.driver.DriverPortletContext;

public class PortletRequestScopeFilter implements ActionFilter, EventFilter, RenderFilter, ResourceFilter {

    private static final ThreadLocal<ServletContext> APPLICATION = new ThreadLocal<ServletContext>();

    private Context context;
    private ServletContext servletContext;

    /** The web application of the portlet request that this thread runs, or null. */
    static ServletContext application() {
        return APPLICATION.get();
    }

    public void init(FilterConfig config) throws PortletException {
        servletContext = ((DriverPortletContext) config.getPortletContext()).getServletContext();
        try {
            // ApplicationContextFacade holds the ApplicationContext, which holds the Tomcat context.
            context = (Context) field(field(servletContext, "context"), "context");
        } catch (ReflectiveOperationException e) {
            throw new PortletException("the web application's Tomcat context cannot be reached", e);
        }
    }

    private static Object field(Object owner, String name) throws ReflectiveOperationException {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    public void destroy() {
    }

    private interface Phase {
        void run() throws IOException, PortletException;
    }

    private void inRequest(PortletRequest request, Phase phase) throws IOException, PortletException {
        ServletRequest servletRequest = PortletUtils.getHttpServletRequest(request);
        APPLICATION.set(servletContext);
        context.fireRequestInitEvent(servletRequest);
        try {
            phase.run();
        } finally {
            context.fireRequestDestroyEvent(servletRequest);
            APPLICATION.remove();
        }
    }

    public void doFilter(ActionRequest request, ActionResponse response, FilterChain chain) throws IOException, PortletException {
        inRequest(request, () -> chain.doFilter(request, response));
    }

    public void doFilter(EventRequest request, EventResponse response, FilterChain chain) throws IOException, PortletException {
        inRequest(request, () -> chain.doFilter(request, response));
    }

    public void doFilter(RenderRequest request, RenderResponse response, FilterChain chain) throws IOException, PortletException {
        inRequest(request, () -> chain.doFilter(request, response));
    }

    public void doFilter(ResourceRequest request, ResourceResponse response, FilterChain chain) throws IOException, PortletException {
        inRequest(request, () -> chain.doFilter(request, response));
    }
}
