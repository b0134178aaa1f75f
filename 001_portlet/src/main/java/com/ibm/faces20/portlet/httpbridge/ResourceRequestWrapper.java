/*
 * Adds the resource request's ETag, resource id, private render parameters and cacheability to the
 * request wrapper, each read from the wrapped ResourceRequest through one casting helper.
 */
package com.ibm.faces20.portlet.httpbridge;

import java.util.Map;

import javax.portlet.ResourceRequest;

/** The servlet request of the resource phase. */
public class ResourceRequestWrapper extends PortletRequestWrapper implements ResourceRequest {

    public ResourceRequestWrapper(ResourceRequest request) {
        super(request);
    }

    /**
     * This is the one place the wrapped request is cast, and the cast holds because the
     * constructor accepts only a ResourceRequest.
     */
    private ResourceRequest resourceRequest() {
        return (ResourceRequest) getPortletRequest();
    }

    public String getETag() {
        return resourceRequest().getETag();
    }

    public String getResourceID() {
        return resourceRequest().getResourceID();
    }

    public Map<String, String[]> getPrivateRenderParameterMap() {
        return resourceRequest().getPrivateRenderParameterMap();
    }

    public String getCacheability() {
        return resourceRequest().getCacheability();
    }
}
