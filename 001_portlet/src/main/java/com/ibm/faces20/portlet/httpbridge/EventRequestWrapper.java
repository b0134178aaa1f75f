/*
 * Exposes the event phase's request to JSF while handing the portlet event through from the
 * request it wraps.
 */
package com.ibm.faces20.portlet.httpbridge;

import javax.portlet.Event;
import javax.portlet.EventRequest;

/** The servlet request of the event phase. */
public class EventRequestWrapper extends PortletRequestWrapper implements EventRequest {

    public EventRequestWrapper(EventRequest request) {
        super(request);
    }

    /**
     * Returns the wrapped EventRequest's event; the constructor takes only an EventRequest, so the
     * cast holds.
     */
    public Event getEvent() {
        return ((EventRequest) getPortletRequest()).getEvent();
    }
}
