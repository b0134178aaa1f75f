/*
 * Renders the body component as a div, like the JSF 2.0 renderer, and logs each encode call at
 * FINE. encodeEnd first writes the component resources targeted at "body". It then renders
 * leftover faces messages through MyFaces HtmlRendererUtils, but only if the
 * RENDER_UNHANDLED_FACES_MESSAGES init parameter parses as true and the project stage is
 * Development. All of this happens before closing the div opened in encodeBegin.
 */
package com.ibm.faces20.portlet.tag.render;

import com.ibm.faces20.portlet.util.PortletConstants;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.faces.application.ProjectStage;
import javax.faces.component.UIComponent;
import javax.faces.context.ExternalContext;
import javax.faces.context.FacesContext;
import javax.faces.render.Renderer;

import org.apache.myfaces.shared.renderkit.html.HtmlRendererUtils;

/**
 * This is JSF 2.2 specific renderer. This is for h:body tag in JSF 2.2
 */
public class JSF22PortletTagImpl_Body extends Renderer {
    public static String DIV_STRING = "div";
    public static String BODY_STRING = "body";

    private final static Logger log = Logger.getLogger(JSF22PortletTagImpl_Body.class.getName());

    public void encodeBegin(FacesContext context, UIComponent component) throws IOException {
        if (log.isLoggable(Level.FINE)) {
            log.logp(Level.FINE, JSF22PortletTagImpl_Body.class.getName(), "encodeBegin",
                            "context : " + context + ", UIComponent : " + component);
        }

        context.getResponseWriter().startElement(DIV_STRING, component);
    }

    public void encodeChildren(FacesContext context, UIComponent component) throws IOException {
        if (log.isLoggable(Level.FINE)) {
            log.logp(Level.FINE, JSF22PortletTagImpl_Body.class.getName(), "encodeChildren",
                            "context : " + context + ", UIComponent : " + component);
        }

        super.encodeChildren(context, component);
    }

    public void encodeEnd(FacesContext context, UIComponent component) throws IOException {
        if (log.isLoggable(Level.FINE)) {
            log.logp(Level.FINE, JSF22PortletTagImpl_Body.class.getName(), "encodeEnd",
                            "context : " + context + ", UIComponent : " + component);
        }

        // Body-targeted resources come first, so any messages render after them, still inside the
        // div.
        for (UIComponent uiResource : context.getViewRoot().getComponentResources(context, BODY_STRING)) {
            uiResource.encodeAll(context);
        }

        // Render unhandled faces messages in Development stage when enabled by init parameter
        if(context != null){

        	ExternalContext ec = context.getExternalContext();
        
        	if (ec != null) {

        		String render_faces_messages = ec.getInitParameter(PortletConstants.RENDER_UNHANDLED_FACES_MESSAGES);
        			
        		if (render_faces_messages != null) {

        				// Only "true" in any letter case enables it; other values such as "yes"
        				// disable it.
        				boolean renderFacesMessages = Boolean.parseBoolean(render_faces_messages);

        				// Both conditions are required: a true parameter outside Development
        				// renders nothing.
        				if (context.isProjectStage(ProjectStage.Development) && renderFacesMessages) {
        					HtmlRendererUtils.renderUnhandledFacesMessages(context);
        				}
        		}
        	}
        }
        
        // Must follow both the resources and the messages so that they stay inside the div.
        context.getResponseWriter().endElement(DIV_STRING);
    }
}
