/*
 * Adds the render phase's ETag call to the request wrapper, reading it from the wrapped
 * RenderRequest.
 */
package com.ibm.faces20.portlet.httpbridge;

import javax.portlet.RenderRequest;

/** The servlet request of the render phase. */
public class RenderRequestWrapper extends PortletRequestWrapper implements RenderRequest {

    public RenderRequestWrapper(RenderRequest request) {
        super(request);
    }

    public String getETag() {
        // The cast holds because the constructor accepts only a RenderRequest.
        return ((RenderRequest) getPortletRequest()).getETag();
    }
}
