/*
 * Exposes a portlet context to JSF as a ServletContext. Three sources serve the calls: the portlet
 * context given at construction, a PortletConfig that may be set later, and the web application's
 * ServletContext. The last is looked up again through PortletUtils on each call. Init parameters
 * check the PortletConfig first, if one is set, and then the portlet context. The request
 * dispatcher unwraps the bridge's servlet wrappers back to portlet objects before dispatching.
 */
package com.ibm.faces20.portlet.httpbridge;

import com.ibm.ws.portletcontainer.portlet.PortletUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collections;
import java.util.EventListener;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import javax.portlet.PortletConfig;
import javax.portlet.PortletContext;
import javax.portlet.PortletException;
import javax.portlet.PortletRequest;
import javax.portlet.PortletRequestDispatcher;
import javax.portlet.PortletResponse;
import javax.servlet.Filter;
import javax.servlet.FilterRegistration;
import javax.servlet.RequestDispatcher;
import javax.servlet.Servlet;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRegistration;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.SessionCookieConfig;
import javax.servlet.SessionTrackingMode;
import javax.servlet.descriptor.JspConfigDescriptor;

/**
 * A ServletContext over a portlet context, which JSF runs on. Init parameters are the portlet's
 * own, then the web application's; resources, attributes and logging are the portlet context's;
 * a request dispatcher dispatches through the portlet dispatcher. The rest is the web
 * application's ServletContext.
 */
public class PortletContextWrapper implements ServletContext {

    private final PortletContext portletContext;
    /**
     * Null until setPorletConfig is called; until then only the portlet context's init parameters
     * are seen.
     */
    private PortletConfig portletConfig;

    public PortletContextWrapper(PortletContext portletContext) {
        this.portletContext = portletContext;
    }

    /** The portlet whose init parameters come before the web application's. */
    public void setPorletConfig(PortletConfig portletConfig) {
        this.portletConfig = portletConfig;
    }

    public PortletContext getPortletContext() {
        return portletContext;
    }

    /**
     * Not cached, so every delegating method below asks PortletUtils for the web application's
     * ServletContext.
     */
    private ServletContext servletContext() {
        return PortletUtils.getServletContext(portletContext);
    }

    public String getInitParameter(String name) {
        // For example, a name set both on the portlet and on the web application returns the
        // portlet's value; with no config, or no portlet value, the portlet context's value or
        // null is returned.
        String value = portletConfig == null ? null : portletConfig.getInitParameter(name);
        return value != null ? value : portletContext.getInitParameter(name);
    }

    public java.util.Enumeration<String> getInitParameterNames() {
        // The context's names come first, then the portlet's; the LinkedHashSet drops a name found
        // in both and keeps first-seen order.
        Set<String> names = new LinkedHashSet<String>(Collections.list(portletContext.getInitParameterNames()));
        if (portletConfig != null) {
            names.addAll(Collections.list(portletConfig.getInitParameterNames()));
        }
        return Collections.enumeration(names);
    }

    /**
     * Goes to the web application's ServletContext, while getInitParameter reads from the portlet
     * config and portlet context.
     */
    public boolean setInitParameter(String name, String value) {
        return servletContext().setInitParameter(name, value);
    }

    public Object getAttribute(String name) {
        return portletContext.getAttribute(name);
    }

    public java.util.Enumeration<String> getAttributeNames() {
        return portletContext.getAttributeNames();
    }

    public void setAttribute(String name, Object value) {
        portletContext.setAttribute(name, value);
    }

    public void removeAttribute(String name) {
        portletContext.removeAttribute(name);
    }

    public URL getResource(String path) throws MalformedURLException {
        return portletContext.getResource(path);
    }

    public InputStream getResourceAsStream(String path) {
        return portletContext.getResourceAsStream(path);
    }

    public Set<String> getResourcePaths(String path) {
        return portletContext.getResourcePaths(path);
    }

    public String getRealPath(String path) {
        return portletContext.getRealPath(path);
    }

    public String getMimeType(String file) {
        return portletContext.getMimeType(file);
    }

    public String getServletContextName() {
        // The portlet context's name stands in for the servlet context name.
        return portletContext.getPortletContextName();
    }

    public void log(String message) {
        portletContext.log(message);
    }

    public void log(String message, Throwable throwable) {
        portletContext.log(message, throwable);
    }

    @Deprecated
    public void log(Exception exception, String message) {
        // The portlet API takes message then throwable, so the arguments are swapped.
        portletContext.log(message, exception);
    }

    /**
     * A dispatcher that includes or forwards through the portlet request dispatcher, with the
     * portlet request and response behind the wrappers it is given.
     */
    public RequestDispatcher getRequestDispatcher(String path) {
        final PortletRequestDispatcher dispatcher = portletContext.getRequestDispatcher(path);
        // Null when the portlet context has no dispatcher for the path, as ServletContext callers
        // may expect.
        if (dispatcher == null) {
            return null;
        }
        return new RequestDispatcher() {
            public void include(ServletRequest request, ServletResponse response) throws ServletException, IOException {
                dispatch(true, request, response);
            }

            public void forward(ServletRequest request, ServletResponse response) throws ServletException, IOException {
                dispatch(false, request, response);
            }

            private void dispatch(boolean include, ServletRequest request, ServletResponse response)
                    throws ServletException, IOException {
                // The request and response must be the bridge's PortletRequestWrapper and
                // PortletResponseWrapper, or the casts throw ClassCastException. The portlet
                // objects they wrap are dispatched, not the wrappers.
                PortletRequest portletRequest = ((PortletRequestWrapper) request).getPortletRequest();
                PortletResponse portletResponse = ((PortletResponseWrapper) response).getPortletResponse();
                try {
                    if (include) {
                        dispatcher.include(portletRequest, portletResponse);
                    } else {
                        dispatcher.forward(portletRequest, portletResponse);
                    }
                } catch (PortletException e) {
                    // A PortletException is wrapped in a ServletException, since the servlet
                    // dispatcher methods may throw only ServletException or IOException.
                    throw new ServletException(e);
                }
            }
        };
    }

    // the web application's ServletContext

    public String getContextPath() {
        // From here on, each method passes straight through to the web application's
        // ServletContext, looked up again on every call.
        return servletContext().getContextPath();
    }

    public ServletContext getContext(String uripath) {
        return servletContext().getContext(uripath);
    }

    public int getMajorVersion() {
        return servletContext().getMajorVersion();
    }

    public int getMinorVersion() {
        return servletContext().getMinorVersion();
    }

    public int getEffectiveMajorVersion() {
        return servletContext().getEffectiveMajorVersion();
    }

    public int getEffectiveMinorVersion() {
        return servletContext().getEffectiveMinorVersion();
    }

    public String getServerInfo() {
        return servletContext().getServerInfo();
    }

    public RequestDispatcher getNamedDispatcher(String name) {
        return servletContext().getNamedDispatcher(name);
    }

    @Deprecated
    public Servlet getServlet(String name) throws ServletException {
        return servletContext().getServlet(name);
    }

    @Deprecated
    public java.util.Enumeration<Servlet> getServlets() {
        return servletContext().getServlets();
    }

    @Deprecated
    public java.util.Enumeration<String> getServletNames() {
        return servletContext().getServletNames();
    }

    public ServletRegistration.Dynamic addServlet(String name, String className) {
        return servletContext().addServlet(name, className);
    }

    public ServletRegistration.Dynamic addServlet(String name, Servlet servlet) {
        return servletContext().addServlet(name, servlet);
    }

    public ServletRegistration.Dynamic addServlet(String name, Class<? extends Servlet> servletClass) {
        return servletContext().addServlet(name, servletClass);
    }

    public <T extends Servlet> T createServlet(Class<T> type) throws ServletException {
        return servletContext().createServlet(type);
    }

    public ServletRegistration getServletRegistration(String name) {
        return servletContext().getServletRegistration(name);
    }

    public Map<String, ? extends ServletRegistration> getServletRegistrations() {
        return servletContext().getServletRegistrations();
    }

    public FilterRegistration.Dynamic addFilter(String name, String className) {
        return servletContext().addFilter(name, className);
    }

    public FilterRegistration.Dynamic addFilter(String name, Filter filter) {
        return servletContext().addFilter(name, filter);
    }

    public FilterRegistration.Dynamic addFilter(String name, Class<? extends Filter> filterClass) {
        return servletContext().addFilter(name, filterClass);
    }

    public <T extends Filter> T createFilter(Class<T> type) throws ServletException {
        return servletContext().createFilter(type);
    }

    public FilterRegistration getFilterRegistration(String name) {
        return servletContext().getFilterRegistration(name);
    }

    public Map<String, ? extends FilterRegistration> getFilterRegistrations() {
        return servletContext().getFilterRegistrations();
    }

    public SessionCookieConfig getSessionCookieConfig() {
        return servletContext().getSessionCookieConfig();
    }

    public void setSessionTrackingModes(Set<SessionTrackingMode> modes) {
        servletContext().setSessionTrackingModes(modes);
    }

    public Set<SessionTrackingMode> getDefaultSessionTrackingModes() {
        return servletContext().getDefaultSessionTrackingModes();
    }

    public Set<SessionTrackingMode> getEffectiveSessionTrackingModes() {
        return servletContext().getEffectiveSessionTrackingModes();
    }

    public void addListener(String className) {
        servletContext().addListener(className);
    }

    public <T extends EventListener> void addListener(T listener) {
        servletContext().addListener(listener);
    }

    public void addListener(Class<? extends EventListener> listenerClass) {
        servletContext().addListener(listenerClass);
    }

    public <T extends EventListener> T createListener(Class<T> type) throws ServletException {
        return servletContext().createListener(type);
    }

    public JspConfigDescriptor getJspConfigDescriptor() {
        return servletContext().getJspConfigDescriptor();
    }

    public ClassLoader getClassLoader() {
        return servletContext().getClassLoader();
    }

    public void declareRoles(String... roleNames) {
        servletContext().declareRoles(roleNames);
    }

    public String getVirtualServerName() {
        return servletContext().getVirtualServerName();
    }
}
