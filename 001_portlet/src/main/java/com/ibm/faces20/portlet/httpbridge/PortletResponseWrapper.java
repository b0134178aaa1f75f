/*
 * Lets JSF treat a portlet response as a servlet response. The behaviour depends on which portlet
 * response type is wrapped. Render and resource responses (MimeResponse) supply the writer,
 * stream, buffer and URL creation. Action and event responses (StateAwareResponse) supply the
 * mode, state and render parameters, and only an action response can redirect. Headers and cookies
 * are passed on as response properties. Headers and status are also recorded locally, so the
 * servlet-style getters work in every phase.
 */
package com.ibm.faces20.portlet.httpbridge;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Serializable;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.portlet.ActionResponse;
import javax.portlet.CacheControl;
import javax.portlet.MimeResponse;
import javax.portlet.PortletMode;
import javax.portlet.PortletModeException;
import javax.portlet.PortletResponse;
import javax.portlet.PortletURL;
import javax.portlet.ResourceResponse;
import javax.portlet.ResourceURL;
import javax.portlet.StateAwareResponse;
import javax.portlet.WindowState;
import javax.portlet.WindowStateException;
import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletResponse;
import javax.xml.namespace.QName;

import org.w3c.dom.DOMException;
import org.w3c.dom.Element;

/**
 * An HttpServletResponse over a portlet response, which JSF writes to. The writer and stream are
 * the markup response's, a redirect goes to the action response, and cookies and headers become
 * response properties. A status reaches the client only from the resource phase.
 */
public class PortletResponseWrapper implements HttpServletResponse, PortletResponse {

    private final PortletResponse response;
    /**
     * Kept so getContentType can answer for action and event responses, which have no content type
     * of their own.
     */
    private String contentType;
    /**
     * Starts at 200. It is updated on each setStatus whether or not the wrapped response can carry
     * a status.
     */
    private int status = SC_OK;
    /**
     * Records each header name set through this wrapper with its values in order. The getters read
     * only this map, never the portlet response.
     */
    private final Map<String, List<String>> headers = new LinkedHashMap<String, List<String>>();

    public PortletResponseWrapper(PortletResponse response) {
        this.response = response;
    }

    public PortletResponse getPortletResponse() {
        return response;
    }

    private MimeResponse mimeResponse() {
        // Null for action and event responses. Callers that use the result without a check need a
        // render or resource response.
        return response instanceof MimeResponse ? (MimeResponse) response : null;
    }

    private StateAwareResponse stateAwareResponse() {
        // An unchecked cast, so its callers need an action or event response.
        return (StateAwareResponse) response;
    }

    // content

    public void setContentType(String type) {
        // Stored locally first, so the type is remembered even when no MimeResponse can take it.
        contentType = type;
        if (mimeResponse() != null) {
            mimeResponse().setContentType(type);
        }
    }

    public String getContentType() {
        return mimeResponse() != null ? mimeResponse().getContentType() : contentType;
    }

    public PrintWriter getWriter() throws IOException {
        return mimeResponse().getWriter();
    }

    public ServletOutputStream getOutputStream() throws IOException {
        // The portlet stream is fetched once, when this method is called. Every call returns a new
        // adapter that writes straight through to it.
        final OutputStream out = mimeResponse().getPortletOutputStream();
        return new ServletOutputStream() {
            public void write(int b) throws IOException {
                out.write(b);
            }

            public void write(byte[] b, int off, int len) throws IOException {
                out.write(b, off, len);
            }

            public void flush() throws IOException {
                out.flush();
            }

            public boolean isReady() {
                // Writes block and go straight through, so the stream always reports itself ready.
                return true;
            }

            public void setWriteListener(WriteListener listener) {
                throw new IllegalStateException("portlet responses are not asynchronous");
            }
        };
    }

    public OutputStream getPortletOutputStream() throws IOException {
        return mimeResponse().getPortletOutputStream();
    }

    public String getCharacterEncoding() {
        return mimeResponse() != null ? mimeResponse().getCharacterEncoding() : null;
    }

    /** Only a resource response takes an encoding, locale or length; other responses ignore them. */
    public void setCharacterEncoding(String charset) {
        if (response instanceof ResourceResponse) {
            ((ResourceResponse) response).setCharacterEncoding(charset);
        }
    }

    public void setContentLength(int len) {
        if (response instanceof ResourceResponse) {
            ((ResourceResponse) response).setContentLength(len);
        }
    }

    public void setContentLengthLong(long len) {
        // Narrowed to the int that ResourceResponse.setContentLength takes.
        setContentLength((int) len);
    }

    public void setLocale(Locale locale) {
        if (response instanceof ResourceResponse) {
            ((ResourceResponse) response).setLocale(locale);
        }
    }

    public Locale getLocale() {
        return mimeResponse() != null ? mimeResponse().getLocale() : null;
    }

    public void setBufferSize(int size) {
        if (mimeResponse() != null) {
            mimeResponse().setBufferSize(size);
        }
    }

    public int getBufferSize() {
        // 0 when the response has no buffer, meaning an action or event response.
        return mimeResponse() != null ? mimeResponse().getBufferSize() : 0;
    }

    public void flushBuffer() throws IOException {
        if (mimeResponse() != null) {
            mimeResponse().flushBuffer();
        }
    }

    public void resetBuffer() {
        if (mimeResponse() != null) {
            mimeResponse().resetBuffer();
        }
    }

    public boolean isCommitted() {
        return mimeResponse() != null && mimeResponse().isCommitted();
    }

    public void reset() {
        if (mimeResponse() != null) {
            mimeResponse().reset();
        }
    }

    // status and redirect

    public void setStatus(int sc) {
        // The value is always recorded locally. Only a resource response passes it on, as the HTTP
        // status property. For example, setStatus(404) in the render phase changes what getStatus
        // returns but not what the client receives.
        status = sc;
        if (response instanceof ResourceResponse) {
            response.setProperty(ResourceResponse.HTTP_STATUS_CODE, String.valueOf(sc));
        }
    }

    @Deprecated
    public void setStatus(int sc, String message) {
        setStatus(sc);
    }

    public int getStatus() {
        return status;
    }

    public void sendError(int sc) {
        // No error page is produced and the response is not committed. The status is recorded like
        // any other.
        setStatus(sc);
    }

    public void sendError(int sc, String message) {
        // The message is dropped, and only the status is kept.
        setStatus(sc);
    }

    /** A redirect is the action response's; it cannot be sent in the other phases. */
    public void sendRedirect(String location) throws IOException {
        // In the render, event or resource phase this throws before the wrapped response is
        // touched.
        if (!(response instanceof ActionResponse)) {
            throw new IllegalStateException("only the action phase can redirect");
        }
        ((ActionResponse) response).sendRedirect(location);
    }

    // cookies and headers, as properties

    public void addCookie(Cookie cookie) {
        response.addProperty(cookie);
    }

    public void setHeader(String name, String value) {
        // Replaces any earlier values, both in the local record and in the response property.
        List<String> values = new ArrayList<String>();
        values.add(value);
        headers.put(name, values);
        response.setProperty(name, value);
    }

    public void addHeader(String name, String value) {
        List<String> values = headers.get(name);
        // The first value for a name goes through setHeader so its list gets created. Later values
        // are appended. After addHeader("X","1") and then addHeader("X","2"), getHeaders returns
        // [1, 2] and getHeader returns 1.
        if (values == null) {
            setHeader(name, value);
        } else {
            values.add(value);
            response.addProperty(name, value);
        }
    }

    private static String date(long date) {
        // Formats the time in UTC using the RFC 1123 layout, so 0 becomes "Thu, 1 Jan 1970
        // 00:00:00 GMT".
        return DateTimeFormatter.RFC_1123_DATE_TIME.format(Instant.ofEpochMilli(date).atZone(ZoneOffset.UTC));
    }

    public void setDateHeader(String name, long date) {
        setHeader(name, date(date));
    }

    public void addDateHeader(String name, long date) {
        addHeader(name, date(date));
    }

    public void setIntHeader(String name, int value) {
        setHeader(name, String.valueOf(value));
    }

    public void addIntHeader(String name, int value) {
        addHeader(name, String.valueOf(value));
    }

    public boolean containsHeader(String name) {
        // Only headers set through this wrapper count. Properties set directly, or added by the
        // container, are not seen.
        return headers.containsKey(name);
    }

    public String getHeader(String name) {
        List<String> values = headers.get(name);
        return values == null ? null : values.get(0);
    }

    public Collection<String> getHeaders(String name) {
        List<String> values = headers.get(name);
        return values == null ? Collections.<String>emptyList() : Collections.unmodifiableList(values);
    }

    public Collection<String> getHeaderNames() {
        return Collections.unmodifiableSet(headers.keySet());
    }

    // URLs

    public String encodeURL(String url) {
        return response.encodeURL(url);
    }

    public String encodeRedirectURL(String url) {
        // Returned unchanged, while encodeURL goes through the portlet response.
        return url;
    }

    @Deprecated
    public String encodeUrl(String url) {
        return encodeURL(url);
    }

    @Deprecated
    public String encodeRedirectUrl(String url) {
        return encodeRedirectURL(url);
    }

    // the portlet response

    public void addProperty(String key, String value) {
        // This and setProperty write straight to the response without recording anything, so
        // containsHeader and getHeader do not see these values.
        response.addProperty(key, value);
    }

    public void setProperty(String key, String value) {
        response.setProperty(key, value);
    }

    public String getNamespace() {
        return response.getNamespace();
    }

    public void addProperty(Cookie cookie) {
        response.addProperty(cookie);
    }

    public void addProperty(String key, Element element) {
        response.addProperty(key, element);
    }

    public Element createElement(String tagName) throws DOMException {
        return response.createElement(tagName);
    }

    // the markup response

    public PortletURL createRenderURL() {
        // This and the other URL and cache methods here need a render or resource response.
        return mimeResponse().createRenderURL();
    }

    public PortletURL createActionURL() {
        return mimeResponse().createActionURL();
    }

    public ResourceURL createResourceURL() {
        return mimeResponse().createResourceURL();
    }

    public CacheControl getCacheControl() {
        return mimeResponse().getCacheControl();
    }

    // the action and event responses

    public void setWindowState(WindowState state) throws WindowStateException {
        // This and the methods below need an action or event response.
        stateAwareResponse().setWindowState(state);
    }

    public void setPortletMode(PortletMode mode) throws PortletModeException {
        stateAwareResponse().setPortletMode(mode);
    }

    public void setRenderParameters(Map<String, String[]> parameters) {
        stateAwareResponse().setRenderParameters(parameters);
    }

    public void setRenderParameter(String key, String value) {
        stateAwareResponse().setRenderParameter(key, value);
    }

    public void setRenderParameter(String key, String[] values) {
        stateAwareResponse().setRenderParameter(key, values);
    }

    public void setEvent(QName name, Serializable value) {
        stateAwareResponse().setEvent(name, value);
    }

    public void setEvent(String name, Serializable value) {
        stateAwareResponse().setEvent(name, value);
    }

    public Map<String, String[]> getRenderParameterMap() {
        return stateAwareResponse().getRenderParameterMap();
    }

    public PortletMode getPortletMode() {
        return stateAwareResponse().getPortletMode();
    }

    public WindowState getWindowState() {
        return stateAwareResponse().getWindowState();
    }

    public void removePublicRenderParameter(String name) {
        stateAwareResponse().removePublicRenderParameter(name);
    }
}
