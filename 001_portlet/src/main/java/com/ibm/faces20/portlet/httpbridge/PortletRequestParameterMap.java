package com.ibm.faces20.portlet.httpbridge;

import java.util.AbstractMap;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.faces.context.ExternalContext;

/**
 * The request parameters of the request behind an external context, first value of each. A
 * parameter put here is set on the request, so the request reads it from then on.
 */
public class PortletRequestParameterMap extends AbstractMap<String, String> {

    private final ExternalContext context;

    public PortletRequestParameterMap(ExternalContext context) {
        this.context = context;
    }

    private PortletRequestWrapper request() {
        return (PortletRequestWrapper) context.getRequest();
    }

    @Override
    public String get(Object key) {
        return request().getParameter((String) key);
    }

    @Override
    public boolean containsKey(Object key) {
        return get(key) != null;
    }

    @Override
    public String put(String key, String value) {
        String previous = get(key);
        request().setParameter(key, value);
        return previous;
    }

    @Override
    public Set<Entry<String, String>> entrySet() {
        Set<Entry<String, String>> entries = new LinkedHashSet<Entry<String, String>>();
        for (Enumeration<String> names = request().getParameterNames(); names.hasMoreElements();) {
            String name = names.nextElement();
            entries.add(new SimpleImmutableEntry<String, String>(name, get(name)));
        }
        return entries;
    }
}
