/*
 * Stand-in for the portal server's part in action-scoped request attributes (the container
 * runtime option javax.portlet.actionScopedRequestAttributes), which Apache Pluto does not take
 * on: the attributes an action sets are kept in the portlet session's action scope cache under a
 * new scope id, which the following renders carry as the private render parameter javax.portlet.as
 * and get those attributes back by. The last few scopes are kept.
 */
package com.ibm.ws.portletcontainer.core;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.portlet.ActionRequest;
import javax.portlet.ActionResponse;
import javax.portlet.PortletException;
import javax.portlet.PortletRequest;
import javax.portlet.PortletSession;
import javax.portlet.RenderRequest;
import javax.portlet.RenderResponse;
import javax.portlet.filter.ActionFilter;
import javax.portlet.filter.FilterChain;
import javax.portlet.filter.FilterConfig;
import javax.portlet.filter.RenderFilter;

public class ActionScopedRequestAttributesFilter implements ActionFilter, RenderFilter {

    /** The portlet session attribute that maps each scope id to the attributes of its action. */
    public static final String CACHE = "com.ibm.ws.portletcontainer.core.action_scope_cache";
    /** The private render parameter that names the scope of the following renders. */
    public static final String SCOPE_PARAMETER = "javax.portlet.as";
    private static final int CACHED_SCOPES = 3;

    public void init(FilterConfig config) {
    }

    public void destroy() {
    }

    public void doFilter(ActionRequest request, ActionResponse response, FilterChain chain) throws IOException, PortletException {
        Set<String> before = new HashSet<String>(Collections.list(request.getAttributeNames()));
        chain.doFilter(request, response);
        HashMap<String, Object> attributes = new HashMap<String, Object>();
        for (String name : Collections.list(request.getAttributeNames())) {
            if (!before.contains(name)) {
                attributes.put(name, request.getAttribute(name));
            }
        }
        String scope = UUID.randomUUID().toString();
        Map<String, Object> cache = cache(request);
        cache.put(scope, attributes);
        request.getPortletSession().setAttribute(CACHE, cache);
        try {
            response.setRenderParameter(SCOPE_PARAMETER, scope);
        } catch (IllegalStateException redirected) {
            // a redirected action has no following render
        }
    }

    public void doFilter(RenderRequest request, RenderResponse response, FilterChain chain) throws IOException, PortletException {
        String scope = request.getParameter(SCOPE_PARAMETER);
        Object attributes = scope == null ? null : cache(request).get(scope);
        if (attributes != null) {
            for (Map.Entry<?, ?> attribute : ((Map<?, ?>) attributes).entrySet()) {
                request.setAttribute((String) attribute.getKey(), attribute.getValue());
            }
        }
        chain.doFilter(request, response);
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> cache(PortletRequest request) {
        PortletSession session = request.getPortletSession();
        Map<String, Object> cache = (Map<String, Object>) session.getAttribute(CACHE);
        if (cache == null) {
            cache = new LinkedHashMap<String, Object>() {
                private static final long serialVersionUID = 1L;

                @Override
                protected boolean removeEldestEntry(Map.Entry<String, Object> eldest) {
                    return size() > CACHED_SCOPES;
                }
            };
        }
        return cache;
    }
}
