/*
 * Renders the body component as a div rather than a body element. encodeBegin opens the div and
 * the children render through the default Renderer. encodeEnd then writes every component resource
 * targeted at "body" before closing the div.
 */
package com.ibm.faces20.portlet.tag.render;

import com.ibm.faces20.portlet.util.PortletConstants;

import java.io.IOException;

import javax.faces.application.ProjectStage;
import javax.faces.component.UIComponent;
import javax.faces.context.ExternalContext;
import javax.faces.context.FacesContext;
import javax.faces.render.Renderer;

/**
 * This is JSF 2.0 specific renderer. This is for h:body tag in JSF 2.0
 * JSF 2.2 specific renderer provides the similar behavior with additional support.
 * 
 * 
 */
public class JSF20PortletTagImpl_Body extends Renderer
{
	public static String DIV_STRING = "div";
	public static String BODY_STRING = "body";

	public void encodeBegin(FacesContext context, UIComponent component) throws IOException
	{
		context.getResponseWriter().startElement(DIV_STRING ,component);
	}

	public void encodeChildren(FacesContext context, UIComponent component) throws IOException
	{
		super.encodeChildren(context, component);
	}

	public void encodeEnd(FacesContext context, UIComponent component) throws IOException
	{
		// Resources added with target "body" land inside the div, just before its end tag. Moving
		// this after endElement would put them outside the portlet markup.
		for (UIComponent uiResource : context.getViewRoot().getComponentResources(context, BODY_STRING))
		{
			uiResource.encodeAll(context);
		}
		
		if(context != null){

			ExternalContext ec = context.getExternalContext();
			
			if (ec != null) {

				String render_faces_messages = ec.getInitParameter(PortletConstants.RENDER_UNHANDLED_FACES_MESSAGES);
				
				if (render_faces_messages != null) {

					Boolean.parseBoolean(render_faces_messages);

					if (context.isProjectStage(ProjectStage.Development)) {
					}
				}
			}		
		}

		// Closes the element opened in encodeBegin; the two must stay paired.
		context.getResponseWriter().endElement(DIV_STRING);
	}
}
