/*
 * Presents the portlet's preferences as a string map for reading. get asks the preferences for the
 * first value of a key, with null as the default. entrySet builds a new set on each call by
 * walking the preference names.
 */
package com.ibm.faces20.portlet.httpbridge;

import java.util.AbstractMap;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.portlet.PortletPreferences;

/** The portlet's preferences, first value of each. */
public class PortletPreferencesMap extends AbstractMap<String, String> {

    private final PortletPreferences preferences;

    public PortletPreferencesMap(PortletPreferences preferences) {
        this.preferences = preferences;
    }

    @Override
    public String get(Object key) {
        return preferences.getValue((String) key, null);
    }

    @Override
    public Set<Entry<String, String>> entrySet() {
        Set<Entry<String, String>> entries = new LinkedHashSet<Entry<String, String>>();
        for (Enumeration<String> names = preferences.getNames(); names.hasMoreElements();) {
            String name = names.nextElement();
            // The value goes back through get, so a preference with no value shows up as a null
            // entry.
            entries.add(new SimpleImmutableEntry<String, String>(name, get(name)));
        }
        return entries;
    }
}
