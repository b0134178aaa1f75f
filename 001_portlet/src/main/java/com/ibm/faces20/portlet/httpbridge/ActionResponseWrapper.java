/*
 * Lets JSF code treat the action phase's response as a servlet response, while passing the portlet
 * redirect through to the action response it wraps.
 */
package com.ibm.faces20.portlet.httpbridge;

import java.io.IOException;

import javax.portlet.ActionResponse;

/** The servlet response of the action phase. */
public class ActionResponseWrapper extends PortletResponseWrapper implements ActionResponse {

    public ActionResponseWrapper(ActionResponse response) {
        super(response);
    }

    /**
     * The wrapped response is cast back to ActionResponse, which the constructor ensures.
     */
    public void sendRedirect(String location, String renderUrlParamName) throws IOException {
        ((ActionResponse) getPortletResponse()).sendRedirect(location, renderUrlParamName);
    }
}
