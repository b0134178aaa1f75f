package com.ibm.faces20.portlet.httpbridge;

import javax.portlet.ActionRequest;

/** The servlet request of the action phase. */
public class ActionRequestWrapper extends PortletRequestWrapper implements ActionRequest {

    public ActionRequestWrapper(ActionRequest request) {
        super(request);
    }
}
