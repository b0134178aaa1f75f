package com.ibm.faces20.portlet.handlers.jsf;

import java.io.Serializable;
import java.util.AbstractMap;
import java.util.Map;
import java.util.Set;

/**
 * The local request map of one request, kept for a later one under a unique id. It is also that
 * map, read-only, for readers that take the kept entry as a Map.
 */
public class LocalMapWrapper extends AbstractMap<Object, Object> implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Map<Object, Object> localMap;
    private final String uniqueId;

    public LocalMapWrapper(Map localMap, String uniqueId) {
        this.localMap = localMap;
        this.uniqueId = uniqueId;
    }

    public Map getLocalMap() {
        return localMap;
    }

    @Override
    public Set<Entry<Object, Object>> entrySet() {
        return localMap.entrySet();
    }
}
