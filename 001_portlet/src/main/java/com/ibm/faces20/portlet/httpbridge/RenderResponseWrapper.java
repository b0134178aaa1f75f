/*
 * Adds the render response's title and next-portlet-mode calls to the response wrapper, passing
 * each unchanged to the wrapped RenderResponse.
 */
package com.ibm.faces20.portlet.httpbridge;

import java.util.Collection;

import javax.portlet.PortletMode;
import javax.portlet.RenderResponse;

/** The servlet response of the render phase. */
public class RenderResponseWrapper extends PortletResponseWrapper implements RenderResponse {

    /**
     * Accepting only a RenderResponse is what lets the casts below hold.
     */
    public RenderResponseWrapper(RenderResponse response) {
        super(response);
    }

    public void setTitle(String title) {
        ((RenderResponse) getPortletResponse()).setTitle(title);
    }

    public void setNextPossiblePortletModes(Collection<PortletMode> modes) {
        ((RenderResponse) getPortletResponse()).setNextPossiblePortletModes(modes);
    }
}
