package com.ibm.faces20.portlet.httpbridge;

import java.util.AbstractMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import javax.portlet.PortletRequest;
import javax.portlet.PortletResponse;
import javax.portlet.StateAwareResponse;

/**
 * The portlet's render parameters, first value of each: in the action and event phases those set
 * on the response for the next render, in the others the request's.
 */
public class PortletRenderParameterMap extends AbstractMap<String, String> {

    private final PortletRequest request;
    private final PortletResponse response;

    public PortletRenderParameterMap(PortletRequest request, PortletResponse response) {
        this.request = request;
        this.response = response;
    }

    private Map<String, String[]> parameters() {
        return response instanceof StateAwareResponse ? ((StateAwareResponse) response).getRenderParameterMap()
                : request.getParameterMap();
    }

    @Override
    public Set<Entry<String, String>> entrySet() {
        Set<Entry<String, String>> entries = new LinkedHashSet<Entry<String, String>>();
        for (Entry<String, String[]> e : parameters().entrySet()) {
            String[] values = e.getValue();
            entries.add(new SimpleImmutableEntry<String, String>(e.getKey(), values == null || values.length == 0 ? null : values[0]));
        }
        return entries;
    }
}
