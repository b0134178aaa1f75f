/*
 * Checks how AbstractDataHandler classifies the current request by its Faces-Request header. The
 * value partial/ajax counts as AJAX but not partial, and partial/process counts as partial but not
 * AJAX.
 */
package com.ibm.faces20.portlet.handlers;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import java.lang.reflect.Method;
import java.util.Collections;

import javax.faces.context.ExternalContext;
import javax.faces.context.FacesContext;

import org.junit.jupiter.api.Test;

class AbstractDataHandlerTest {

    private static void setCurrent(FacesContext context) throws Exception {
        // setCurrentInstance is protected on FacesContext, so it is reached by reflection. It is
        // static, so it is invoked with a null target.
        Method set = FacesContext.class.getDeclaredMethod("setCurrentInstance", FacesContext.class);
        set.setAccessible(true);
        set.invoke(null, context);
    }

    private static void currentRequest(String facesRequest) throws Exception {
        FacesContext context = mock(FacesContext.class);
        ExternalContext external = mock(ExternalContext.class);
        when(context.getExternalContext()).thenReturn(external);
        // Each call replaces the current context with a fresh mock whose header map holds only
        // this one header.
        when(external.getRequestHeaderMap()).thenReturn(Collections.singletonMap("Faces-Request", facesRequest));
        setCurrent(context);
    }

    @Test
    void theFacesRequestHeaderTellsAjaxFromPartialRequests() throws Exception {
        currentRequest("partial/ajax");
        assertTrue(AbstractDataHandler.isAJAX());
        assertFalse(AbstractDataHandler.isPartial());
        currentRequest("partial/process");
        assertFalse(AbstractDataHandler.isAJAX());
        assertTrue(AbstractDataHandler.isPartial());
        // Clears the current context so that later tests on this thread do not see the mock.
        setCurrent(null);
    }
}
