/*
 * Shows a portlet's init parameters as a read-only map, asking the PortletConfig on each call
 * rather than keeping a copy.
 */
package com.ibm.faces20.portlet.httpbridge;

import java.util.AbstractMap;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.portlet.PortletConfig;

/** The portlet's init parameters. */
public class PortletConfigParameterMap extends AbstractMap<String, String> {

    private final PortletConfig config;

    public PortletConfigParameterMap(PortletConfig config) {
        this.config = config;
    }

    @Override
    public String get(Object key) {
        // The key is cast to String, and the value comes straight from the config, null when the
        // name is not set.
        return config.getInitParameter((String) key);
    }

    @Override
    public Set<Entry<String, String>> entrySet() {
        // Rebuilt from the config's names on every call, so AbstractMap's size, containsKey and
        // iteration each walk all the names again.
        Set<Entry<String, String>> entries = new LinkedHashSet<Entry<String, String>>();
        for (Enumeration<String> names = config.getInitParameterNames(); names.hasMoreElements();) {
            String name = names.nextElement();
            entries.add(new SimpleImmutableEntry<String, String>(name, get(name)));
        }
        return entries;
    }
}
