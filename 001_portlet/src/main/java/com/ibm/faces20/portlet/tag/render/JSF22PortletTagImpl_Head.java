package com.ibm.faces20.portlet.tag.render;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.faces.component.UIComponent;
import javax.faces.context.FacesContext;
import javax.faces.render.Renderer;

/**
 * This is JSF 2.2 specific renderer. This is for h:head tag in JSF 2.2
 * 
 * 
 */

public class JSF22PortletTagImpl_Head extends Renderer {
    public static String HEAD_STRING = "head";

    private final static Logger log = Logger.getLogger(JSF22PortletTagImpl_Head.class.getName());

    /**
     * No head element is written. Only resources targeted at "head" are encoded, inline where the
     * tag sits.
     */
    public void encodeBegin(FacesContext context, UIComponent component) throws IOException {
        if (log.isLoggable(Level.FINE)) {
            log.logp(Level.FINE, JSF22PortletTagImpl_Head.class.getName(), "encodeBegin",
                "context : " + context + ", UIComponent : " + component);
        }

        for (UIComponent uiResource : context.getViewRoot().getComponentResources(context, HEAD_STRING)) {
            uiResource.encodeAll(context);
        }
    }

    public void encodeChildren(FacesContext context, UIComponent component) throws IOException {
        // Nothing to do since rendering of head is done via the
        // component resources
    }

    /**
     * This is left empty because encodeBegin opens no element to close.
     */
    public void encodeEnd(FacesContext context, UIComponent component) throws IOException {

    }
}
