/*
 * Checks the bridge's parameter maps against mocked portlet sources. The request parameter map
 * reads and writes through a RenderRequestWrapper. The render parameter, init parameter and
 * preference maps each show their source as single-valued String entries.
 */
package com.ibm.faces20.portlet.httpbridge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;

import javax.faces.context.ExternalContext;
import javax.portlet.ActionResponse;
import javax.portlet.PortletConfig;
import javax.portlet.PortletPreferences;
import javax.portlet.RenderRequest;

import org.junit.jupiter.api.Test;

class ParameterMapsTest {

    /**
     * Builds an ordered expected map from alternating key and value arguments. An odd count fails
     * on the last key with an index out of bounds.
     */
    private static Map<String, String> map(String... pairs) {
        Map<String, String> map = new LinkedHashMap<String, String>();
        for (int i = 0; i < pairs.length; i += 2) {
            map.put(pairs[i], pairs[i + 1]);
        }
        return map;
    }

    @Test
    void requestParameterPutIsSeenByTheRequest() {
        RenderRequest portletRequest = mock(RenderRequest.class);
        Map<String, String[]> params = new HashMap<String, String[]>();
        params.put("a", new String[] { "1", "2" });
        when(portletRequest.getParameterMap()).thenReturn(params);
        // The parameter map and the per-name lookup both return the same array.
        when(portletRequest.getParameterValues("a")).thenReturn(params.get("a"));
        RenderRequestWrapper request = new RenderRequestWrapper(portletRequest);
        ExternalContext context = mock(ExternalContext.class);
        when(context.getRequest()).thenReturn(request);

        PortletRequestParameterMap map = new PortletRequestParameterMap(context);
        // Of the two values of a, the map shows the first.
        assertEquals("1", map.get("a"));
        assertNull(map.put("b", "x"));
        // put returns the value it replaced, which here is the first old value, 1. The new values
        // must then show through the wrapper's getParameter.
        assertEquals("1", map.put("a", "3"));
        assertEquals("x", request.getParameter("b"));
        assertEquals("3", request.getParameter("a"));
        // Copying into a HashMap compares contents only, so entry order does not matter.
        assertEquals(map("a", "3", "b", "x"), new HashMap<String, String>(map));
    }

    @Test
    void renderConfigAndPreferenceMapsReadTheirSource() throws Exception {
        ActionResponse response = mock(ActionResponse.class);
        Map<String, String[]> renderParams = new HashMap<String, String[]>();
        renderParams.put("page", new String[] { "/next.xhtml" });
        when(response.getRenderParameterMap()).thenReturn(renderParams);
        // When a response is given, the map reads the response's render parameters rather than the
        // request's.
        assertEquals(map("page", "/next.xhtml"), new PortletRenderParameterMap(mock(RenderRequest.class), response));

        RenderRequest request = mock(RenderRequest.class);
        when(request.getParameterMap()).thenReturn(Collections.singletonMap("tab", new String[] { "2" }));
        // With a null response, it reads the request's parameter map.
        assertEquals(map("tab", "2"), new PortletRenderParameterMap(request, null));

        PortletConfig config = mock(PortletConfig.class);
        // Vector.elements() supplies the Enumeration of names that PortletConfig returns.
        when(config.getInitParameterNames()).thenReturn(new Vector<String>(Collections.singleton("view")).elements());
        when(config.getInitParameter("view")).thenReturn("/view.xhtml");
        assertEquals(map("view", "/view.xhtml"), new PortletConfigParameterMap(config));

        PortletPreferences prefs = mock(PortletPreferences.class);
        when(prefs.getNames()).thenReturn(new Vector<String>(Collections.singleton("color")).elements());
        // The stub answers only a null default, so the map must ask for each value with null as
        // its default.
        when(prefs.getValue("color", null)).thenReturn("blue");
        assertEquals(map("color", "blue"), new PortletPreferencesMap(prefs));
    }
}
