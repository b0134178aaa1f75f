/*
 * Lets JSF treat a portlet request as a servlet request. Most calls pass straight to the wrapped
 * portlet request. Calls the portlet API cannot answer, such as the protocol, remote address,
 * input stream and login, go to the container's HttpServletRequest, found again on each call
 * through PortletUtils. Attributes and parameters set through the wrapper are kept in its own maps
 * and shadow the portlet request's values. The request path is built from those values.
 * setPortletContext must be called before the path-translating and dispatching methods have a
 * context to use. Sessions come back as a light HttpSession view of the portlet session.
 */
package com.ibm.faces20.portlet.httpbridge;

import com.ibm.faces20.portlet.util.PortletConstants;
import com.ibm.ws.portletcontainer.portlet.PortletUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.Principal;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.portlet.ClientDataRequest;
import javax.portlet.EventRequest;
import javax.portlet.PortalContext;
import javax.portlet.PortletContext;
import javax.portlet.PortletMode;
import javax.portlet.PortletPreferences;
import javax.portlet.PortletRequest;
import javax.portlet.PortletSession;
import javax.portlet.WindowState;
import javax.servlet.AsyncContext;
import javax.servlet.DispatcherType;
import javax.servlet.RequestDispatcher;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletInputStream;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionContext;
import javax.servlet.http.HttpUpgradeHandler;
import javax.servlet.http.Part;

/**
 * An HttpServletRequest over a portlet request, which JSF runs on. Attributes set through it
 * during this request are kept in its local map, read before the portlet request's; parameters
 * set through it are read before the portlet request's. The view path is the path info under the
 * fixed servlet path "/portlet". What the portlet request cannot tell comes from the container's
 * servlet request.
 */
public class PortletRequestWrapper implements HttpServletRequest, PortletRequest {

    /** The servlet path that view paths stand under. */
    public static final String SERVLET_PATH = "/portlet";

    /**
     * The wrapped request. Everything not overlaid by the two maps below reads from it.
     */
    private final PortletRequest request;
    /**
     * Not final and not set by the constructor. getPathTranslated returns null until
     * setPortletContext supplies it, and getRequestDispatcher and getRealPath both use it.
     */
    private PortletContext portletContext;
    /**
     * A HashMap, so getAttributeNames lists local names in no fixed order after the portlet
     * request's names.
     */
    private final Map<String, Object> localMap = new HashMap<String, Object>();
    /**
     * Each entry holds a one-element array. The LinkedHashMap keeps set parameters in the order
     * they were first set.
     */
    private final Map<String, String[]> parameters = new LinkedHashMap<String, String[]>();

    public PortletRequestWrapper(PortletRequest request) {
        this.request = request;
    }

    public void setPortletContext(PortletContext portletContext) {
        this.portletContext = portletContext;
    }

    public PortletRequest getPortletRequest() {
        return request;
    }

    /** The attributes set through this wrapper during this request. */
    public Map getLocalMap() {
        // This is the live map, not a copy, so a caller's changes to it change what getAttribute
        // returns.
        return localMap;
    }

    /** Adds attributes kept from an earlier request. */
    public void addLocalMap(Map map) {
        // Entries are copied only into the local map, not onto the portlet request, so only reads
        // through this wrapper see them.
        localMap.putAll(map);
    }

    /** Sets a request parameter, which is then read before the portlet request's. */
    public void setParameter(String name, String value) {
        parameters.put(name, new String[] { value });
    }

    private HttpServletRequest servletRequest() {
        return PortletUtils.getHttpServletRequest(request);
    }

    // attributes

    public Object getAttribute(String name) {
        // containsKey, not a null check, decides which map is read. So a name set locally to null
        // returns null rather than the portlet request's value.
        return localMap.containsKey(name) ? localMap.get(name) : request.getAttribute(name);
    }

    public Enumeration<String> getAttributeNames() {
        // Portlet request names come first and local names follow. The set drops the duplicates
        // that setAttribute creates, because it writes each name to both places.
        Set<String> names = new LinkedHashSet<String>(Collections.list(request.getAttributeNames()));
        names.addAll(localMap.keySet());
        return Collections.enumeration(names);
    }

    public void setAttribute(String name, Object value) {
        // Writing to both lets code that holds the raw portlet request see the value, while the
        // local copy is what getLocalMap hands on.
        localMap.put(name, value);
        request.setAttribute(name, value);
    }

    public void removeAttribute(String name) {
        // Removing from both keeps a local entry from shadowing, or resurrecting, a name that is
        // gone.
        localMap.remove(name);
        request.removeAttribute(name);
    }

    // parameters

    public String getParameter(String name) {
        String[] values = getParameterValues(name);
        // An empty array is treated like a missing parameter, so the result is null rather than an
        // index error.
        return values == null || values.length == 0 ? null : values[0];
    }

    public String[] getParameterValues(String name) {
        String[] values = parameters.get(name);
        // A set parameter replaces every value the portlet request has for that name. For example,
        // if the portlet request has a=[x,y] and then setParameter("a","z") is called, the result
        // is [z].
        return values != null ? values : request.getParameterValues(name);
    }

    public Enumeration<String> getParameterNames() {
        // Names come from the merged map, so a name that is both set locally and in the portlet
        // request appears once.
        return Collections.enumeration(getParameterMap().keySet());
    }

    public Map<String, String[]> getParameterMap() {
        // Copies the portlet request's map and then lays the set parameters over it, so local
        // values win. New names follow the portlet names in order.
        Map<String, String[]> map = new LinkedHashMap<String, String[]>(request.getParameterMap());
        map.putAll(parameters);
        // The result is a snapshot that cannot be changed. Later setParameter calls do not show in
        // a map already returned, and changes must go through setParameter.
        return Collections.unmodifiableMap(map);
    }

    // paths

    public String getContextPath() {
        return request.getContextPath();
    }

    public String getServletPath() {
        // The same for every request, whatever path the container actually used.
        return SERVLET_PATH;
    }

    /** The view path: the path_info attribute, else the path_info parameter. */
    public String getPathInfo() {
        Object path = getAttribute(PortletConstants.SERVLET_PATH_INFO);
        // The attribute lookup includes the local map, and the parameter lookup includes set
        // parameters. A non-string attribute is turned into text with toString.
        return path != null ? path.toString() : getParameter(PortletConstants.SERVLET_PATH_INFO);
    }

    public String getPathTranslated() {
        String path = getPathInfo();
        // Null when there is no view path or no portlet context yet. Otherwise the portlet context
        // maps the view path to a real file path.
        return path == null || portletContext == null ? null : portletContext.getRealPath(path);
    }

    public String getRequestURI() {
        String path = getPathInfo();
        // For context "/app" and view "/views/home.xhtml" this gives
        // "/app/portlet/views/home.xhtml". With no view path it gives "/app/portlet".
        return getContextPath() + SERVLET_PATH + (path == null ? "" : path);
    }

    public StringBuffer getRequestURL() {
        StringBuffer url = new StringBuffer(getScheme()).append("://").append(getServerName());
        return url.append(':').append(getServerPort()).append(getRequestURI());
    }

    public String getQueryString() {
        // Always null, so query values are reachable only through the parameter methods.
        return null;
    }

    public String getMethod() {
        // Action and resource requests report their own HTTP method.
        if (request instanceof ClientDataRequest) {
            return ((ClientDataRequest) request).getMethod();
        }
        // Event requests also report a method, and any other request, such as a render request, is
        // taken as GET.
        return request instanceof EventRequest ? ((EventRequest) request).getMethod() : "GET";
    }

    // headers, from the request's properties

    public String getHeader(String name) {
        return request.getProperty(name);
    }

    public Enumeration<String> getHeaders(String name) {
        return request.getProperties(name);
    }

    public Enumeration<String> getHeaderNames() {
        return request.getPropertyNames();
    }

    public int getIntHeader(String name) {
        String value = getHeader(name);
        // A missing header gives -1, as in the servlet API. A value that is not numeric makes
        // parseInt throw NumberFormatException.
        return value == null ? -1 : Integer.parseInt(value);
    }

    public long getDateHeader(String name) {
        // Portlet properties are plain strings, so date parsing is left to the container's servlet
        // request.
        return servletRequest().getDateHeader(name);
    }

    // session

    public HttpSession getSession() {
        return getSession(true);
    }

    public HttpSession getSession(boolean create) {
        PortletSession session = request.getPortletSession(create);
        // Each call makes a new wrapper over the same portlet session, so two results are not the
        // same object even when they share one session.
        return session == null ? null : new PortletSessionWrapper(session);
    }

    public String changeSessionId() {
        return servletRequest().changeSessionId();
    }

    public String getRequestedSessionId() {
        return request.getRequestedSessionId();
    }

    public boolean isRequestedSessionIdValid() {
        return request.isRequestedSessionIdValid();
    }

    public boolean isRequestedSessionIdFromCookie() {
        // The portlet request cannot say where the session id came from, so the container request
        // answers here and in the URL variant.
        return servletRequest().isRequestedSessionIdFromCookie();
    }

    public boolean isRequestedSessionIdFromURL() {
        return servletRequest().isRequestedSessionIdFromURL();
    }

    @Deprecated
    public boolean isRequestedSessionIdFromUrl() {
        return isRequestedSessionIdFromURL();
    }

    // security

    public String getAuthType() {
        return request.getAuthType();
    }

    public String getRemoteUser() {
        return request.getRemoteUser();
    }

    public Principal getUserPrincipal() {
        return request.getUserPrincipal();
    }

    public boolean isUserInRole(String role) {
        return request.isUserInRole(role);
    }

    public boolean authenticate(HttpServletResponse response) throws IOException, ServletException {
        return servletRequest().authenticate(response);
    }

    public void login(String user, String password) throws ServletException {
        servletRequest().login(user, password);
    }

    public void logout() throws ServletException {
        servletRequest().logout();
    }

    // content

    public String getCharacterEncoding() {
        // Render and event requests carry no client data, so they have no encoding.
        return request instanceof ClientDataRequest ? ((ClientDataRequest) request).getCharacterEncoding() : null;
    }

    /** Sets the encoding of client data; other requests have none, and ignore it. */
    public void setCharacterEncoding(String encoding) throws UnsupportedEncodingException {
        if (request instanceof ClientDataRequest) {
            ((ClientDataRequest) request).setCharacterEncoding(encoding);
        }
    }

    public String getContentType() {
        return request instanceof ClientDataRequest ? ((ClientDataRequest) request).getContentType() : null;
    }

    public int getContentLength() {
        // -1 means the length is unknown, as in the servlet API.
        return request instanceof ClientDataRequest ? ((ClientDataRequest) request).getContentLength() : -1;
    }

    public long getContentLengthLong() {
        return getContentLength();
    }

    public java.io.InputStream getPortletInputStream() throws IOException {
        // Only action and resource requests carry client data. Any other request fails the cast
        // with ClassCastException.
        return ((ClientDataRequest) request).getPortletInputStream();
    }

    public ServletInputStream getInputStream() throws IOException {
        // Unlike getReader, this stream comes from the container's servlet request and not from
        // the portlet request.
        return servletRequest().getInputStream();
    }

    public BufferedReader getReader() throws IOException {
        // As with getPortletInputStream, this works only for action and resource requests.
        return ((ClientDataRequest) request).getReader();
    }

    public Collection<Part> getParts() throws IOException, ServletException {
        return servletRequest().getParts();
    }

    public Part getPart(String name) throws IOException, ServletException {
        return servletRequest().getPart(name);
    }

    // client and server

    public Cookie[] getCookies() {
        return request.getCookies();
    }

    public Locale getLocale() {
        return request.getLocale();
    }

    public Enumeration<Locale> getLocales() {
        return request.getLocales();
    }

    public String getScheme() {
        return request.getScheme();
    }

    public String getServerName() {
        return request.getServerName();
    }

    public int getServerPort() {
        return request.getServerPort();
    }

    public boolean isSecure() {
        return request.isSecure();
    }

    public String getProtocol() {
        return servletRequest().getProtocol();
    }

    public String getRemoteAddr() {
        return servletRequest().getRemoteAddr();
    }

    public String getRemoteHost() {
        return servletRequest().getRemoteHost();
    }

    public int getRemotePort() {
        return servletRequest().getRemotePort();
    }

    public String getLocalName() {
        return servletRequest().getLocalName();
    }

    public String getLocalAddr() {
        return servletRequest().getLocalAddr();
    }

    public int getLocalPort() {
        return servletRequest().getLocalPort();
    }

    // dispatching

    /** A dispatcher that includes or forwards through the portlet request dispatcher. */
    public RequestDispatcher getRequestDispatcher(String path) {
        // A new PortletContextWrapper is built on every call from whatever context
        // setPortletContext last stored.
        return new PortletContextWrapper(portletContext).getRequestDispatcher(path);
    }

    @Deprecated
    public String getRealPath(String path) {
        // This uses the context from setPortletContext, so that call must come first.
        return portletContext.getRealPath(path);
    }

    public ServletContext getServletContext() {
        return servletRequest().getServletContext();
    }

    public AsyncContext startAsync() {
        // A portlet request has no async support, so every async entry point throws, and
        // isAsyncSupported reports false to match.
        throw new IllegalStateException("portlet requests are not asynchronous");
    }

    public AsyncContext startAsync(ServletRequest req, ServletResponse resp) {
        throw new IllegalStateException("portlet requests are not asynchronous");
    }

    public boolean isAsyncStarted() {
        return false;
    }

    public boolean isAsyncSupported() {
        return false;
    }

    public AsyncContext getAsyncContext() {
        throw new IllegalStateException("portlet requests are not asynchronous");
    }

    public DispatcherType getDispatcherType() {
        // The result is INCLUDE in every phase, whether action, event, render or resource.
        return DispatcherType.INCLUDE;
    }

    public <T extends HttpUpgradeHandler> T upgrade(Class<T> handlerClass) {
        throw new IllegalStateException("portlet requests cannot be upgraded");
    }

    // the portlet request

    public boolean isWindowStateAllowed(WindowState state) {
        // The PortletRequest methods below delegate directly. They do not see attributes or
        // parameters set through this wrapper.
        return request.isWindowStateAllowed(state);
    }

    public boolean isPortletModeAllowed(PortletMode mode) {
        return request.isPortletModeAllowed(mode);
    }

    public PortletMode getPortletMode() {
        return request.getPortletMode();
    }

    public WindowState getWindowState() {
        return request.getWindowState();
    }

    public PortletPreferences getPreferences() {
        return request.getPreferences();
    }

    public PortletSession getPortletSession() {
        return request.getPortletSession();
    }

    public PortletSession getPortletSession(boolean create) {
        return request.getPortletSession(create);
    }

    public String getProperty(String name) {
        return request.getProperty(name);
    }

    public Enumeration<String> getProperties(String name) {
        return request.getProperties(name);
    }

    public Enumeration<String> getPropertyNames() {
        return request.getPropertyNames();
    }

    public PortalContext getPortalContext() {
        return request.getPortalContext();
    }

    public String getResponseContentType() {
        return request.getResponseContentType();
    }

    public Enumeration<String> getResponseContentTypes() {
        return request.getResponseContentTypes();
    }

    public String getWindowID() {
        return request.getWindowID();
    }

    /**
     * Both maps come from the portlet request alone, without any parameter added through
     * setParameter.
     */
    public Map<String, String[]> getPrivateParameterMap() {
        return request.getPrivateParameterMap();
    }

    public Map<String, String[]> getPublicParameterMap() {
        return request.getPublicParameterMap();
    }

    /** An HttpSession over the portlet session, in the portlet's scope. */
    private final class PortletSessionWrapper implements HttpSession {
        /**
         * Held as given. The servlet-style calls below are mapped one-to-one onto it.
         */
        private final PortletSession session;

        PortletSessionWrapper(PortletSession session) {
            this.session = session;
        }

        public long getCreationTime() {
            return session.getCreationTime();
        }

        public String getId() {
            return session.getId();
        }

        public long getLastAccessedTime() {
            return session.getLastAccessedTime();
        }

        public ServletContext getServletContext() {
            // The servlet context is taken from the container's request through the enclosing
            // wrapper, because a portlet session does not expose one.
            return PortletRequestWrapper.this.getServletContext();
        }

        public void setMaxInactiveInterval(int interval) {
            session.setMaxInactiveInterval(interval);
        }

        public int getMaxInactiveInterval() {
            return session.getMaxInactiveInterval();
        }

        @Deprecated
        public HttpSessionContext getSessionContext() {
            // The portlet session has no session context to offer.
            return null;
        }

        public Object getAttribute(String name) {
            return session.getAttribute(name);
        }

        @Deprecated
        public Object getValue(String name) {
            return getAttribute(name);
        }

        public Enumeration<String> getAttributeNames() {
            return session.getAttributeNames();
        }

        @Deprecated
        public String[] getValueNames() {
            // Copies the names into an array, which is empty when the session holds no attributes.
            return Collections.list(getAttributeNames()).toArray(new String[0]);
        }

        public void setAttribute(String name, Object value) {
            session.setAttribute(name, value);
        }

        @Deprecated
        public void putValue(String name, Object value) {
            setAttribute(name, value);
        }

        public void removeAttribute(String name) {
            session.removeAttribute(name);
        }

        @Deprecated
        public void removeValue(String name) {
            removeAttribute(name);
        }

        public void invalidate() {
            // Ends the underlying portlet session, which also ends it for the portlet request.
            session.invalidate();
        }

        public boolean isNew() {
            return session.isNew();
        }
    }
}
