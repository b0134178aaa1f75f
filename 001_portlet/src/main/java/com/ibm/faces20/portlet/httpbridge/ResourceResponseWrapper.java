package com.ibm.faces20.portlet.httpbridge;

import javax.portlet.ResourceResponse;

/** The servlet response of the resource phase. */
public class ResourceResponseWrapper extends PortletResponseWrapper implements ResourceResponse {

    public ResourceResponseWrapper(ResourceResponse response) {
        super(response);
    }
}
