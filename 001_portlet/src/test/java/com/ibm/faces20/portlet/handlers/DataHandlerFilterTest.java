/*
 * Drives DataHandlerFilter once through each of the four portlet phases, using a chain that makes
 * a mock FacesContext current, and counts the release calls on that mock. A fifth pass uses a
 * chain that sets nothing, to show that no extra release happens.
 */
package com.ibm.faces20.portlet.handlers;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;

import java.lang.reflect.Method;

import javax.faces.context.FacesContext;
import javax.portlet.ActionRequest;
import javax.portlet.ActionResponse;
import javax.portlet.EventRequest;
import javax.portlet.EventResponse;
import javax.portlet.RenderRequest;
import javax.portlet.RenderResponse;
import javax.portlet.ResourceRequest;
import javax.portlet.ResourceResponse;
import javax.portlet.filter.FilterChain;

import org.junit.jupiter.api.Test;

/**
 * The filter's release is seen nowhere in a page, so it is checked here: a phase that leaves its
 * FacesContext current has it released after the portlet, and a phase that left none is passed.
 */
class DataHandlerFilterTest {

    private static void setCurrent(FacesContext context) throws Exception {
        // setCurrentInstance is protected, so it is reached by reflection and invoked statically
        // with a null target.
        Method set = FacesContext.class.getDeclaredMethod("setCurrentInstance", FacesContext.class);
        set.setAccessible(true);
        set.invoke(null, context);
    }

    @Test
    void everyPhaseReleasesTheFacesContextThePortletLeft() throws Exception {
        FacesContext left = mock(FacesContext.class);
        // Releasing the mock clears the current instance. This is why the null check and the fifth
        // pass start with no current context.
        doAnswer(invocation -> {
            setCurrent(null);
            return null;
        }).when(left).release();
        // The default answer covers every chain method, so whichever doFilter overload the filter
        // calls makes the mock current.
        FilterChain chain = mock(FilterChain.class, invocation -> {
            setCurrent(left);
            return null;
        });

        DataHandlerFilter filter = new DataHandlerFilter();
        filter.doFilter(mock(ActionRequest.class), mock(ActionResponse.class), chain);
        filter.doFilter(mock(EventRequest.class), mock(EventResponse.class), chain);
        filter.doFilter(mock(RenderRequest.class), mock(RenderResponse.class), chain);
        filter.doFilter(mock(ResourceRequest.class), mock(ResourceResponse.class), chain);
        // Four passes, one per phase, must give exactly four releases.
        verify(left, times(4)).release();
        assertNull(FacesContext.getCurrentInstance());

        // This chain's default answer does nothing, and the last release left no context current,
        // so the count must stay at four.
        filter.doFilter(mock(RenderRequest.class), mock(RenderResponse.class), mock(FilterChain.class));
        verify(left, times(4)).release();
    }
}
