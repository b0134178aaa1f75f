/*
 * Wraps the event phase's response for JSF and passes a request's render parameters on to the
 * wrapped EventResponse.
 */
package com.ibm.faces20.portlet.httpbridge;

import javax.portlet.EventRequest;
import javax.portlet.EventResponse;

/** The servlet response of the event phase. */
public class EventResponseWrapper extends PortletResponseWrapper implements EventResponse {

    public EventResponseWrapper(EventResponse response) {
        super(response);
    }

    /**
     * Delegates to the wrapped EventResponse, so render parameters are set on the portlet response
     * itself.
     */
    public void setRenderParameters(EventRequest request) {
        ((EventResponse) getPortletResponse()).setRenderParameters(request);
    }
}
