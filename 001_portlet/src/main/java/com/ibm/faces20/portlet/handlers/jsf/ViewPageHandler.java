/*
 * Keeps track of which JSF view a portlet shows across portlet requests. savePage stores the
 * current view id and portlet mode as render parameters of an action response. restorePage chooses
 * a page and puts it in the request map under "javax.servlet.include.path_info". It tries these
 * sources in order: getView, the saved view id (only if the mode is unchanged), a per-mode session
 * attribute, and a per-mode portlet init parameter. The "com.ibm.faces.portlet.mode" parameter
 * that savePage writes is what lets restorePage notice a mode change.
 */
package com.ibm.faces20.portlet.handlers.jsf;

import com.ibm.faces20.portlet.handlers.AbstractDataHandler;
import com.ibm.faces20.portlet.httpbridge.PortletExternalContextWrapper;

import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.faces.component.UIViewRoot;
import javax.faces.context.FacesContext;
import javax.portlet.ActionResponse;
import javax.portlet.PortletConfig;
import javax.portlet.PortletResponse;

/**
 * JSF 2.0 Portlet Container
 * 
 * The <code>ViewPageHandler</code> is responsible for persisting the 
 * jsf view page for client components to a scope that spans multiple 
 * portlet requests.
 */
public class ViewPageHandler extends AbstractDataHandler{

	    /** 
     	 * Log this class.
    	 */
    	private static final Logger log =
    	Logger.getLogger(ViewPageHandler.class.getName());
	
	public ViewPageHandler(){}
	
	/** 
	 * Saves the current jsf view page as render parameter so that 
	 * it could be restored during next portlet render request.
	 */
	public static void savePage(FacesContext context, String mode) {
		if(log.isLoggable(Level.FINE))
        {
			log.logp(Level.FINE,  ViewPageHandler.class.getName(),
					"savePage", "context : "+context+
					", mode : "+mode);
        }
		
		String page = null;
		// Without a view root, or without a view id, nothing is saved.
		UIViewRoot viewroot = context.getViewRoot();
		if(viewroot != null)
		page = viewroot.getViewId();
		
		if(page == null)
		{
			return;
		}

		if(log.isLoggable(Level.FINE))
		log.logp(Level.FINE, ViewPageHandler.class.getName(), 
				"savePage", "page is : "+page);

		// The cast requires a PortletExternalContextWrapper. Only an ActionResponse whose faces
		// response is not complete receives the two render parameters.
		PortletResponse response = 
			((PortletExternalContextWrapper)context.getExternalContext())
							.getPortletResponse();
		
		// Only renderParameters are supported for post 
		// phase, if the response is completed should not try to feed the PR
		if (response instanceof ActionResponse && !context.getResponseComplete()) {
			((ActionResponse) response).setRenderParameter("javax.servlet.include.path_info", 
					page);

			((ActionResponse) response).setRenderParameter("com.ibm.faces.portlet.mode", 
					mode);
        }
	} 	

	/**
	 * Resolves which view to render for the given mode and publishes it in the request map for the
	 * include.
	 */
	public static void restorePage(FacesContext context, PortletConfig config, String mode) {
		if(log.isLoggable(Level.FINE)){
			log.logp(Level.FINE, LocalRequestMapHandler.class.getName(),
					"restoreLocalRequestMap", "context : "+context+
					", portlet config :"+config+", mode : "+mode);
		}
		
		Map requestMap = context.getExternalContext().getRequestMap();
		if(requestMap != null && requestMap.values() != null && log.isLoggable(Level.FINE))
		{
				log.logp(Level.FINE, ViewPageHandler.class.getName(),
						"restorePage", "requestMap is :- ", requestMap);
		}
			
		// Without a request map there is nowhere to put the page, so no lookup is done.
		if(requestMap == null){
			return;
		}
		
		
		// This is the mode savePage stored as a render parameter in the earlier action request.
		Object previousMode = 
			context.getExternalContext()
				.getRequestParameterMap()
				.get("com.ibm.faces.portlet.mode");

		if (log.isLoggable(Level.FINE)) {
			log.logp(Level.FINE, ViewPageHandler.class.getName(), "restorePage",
					"previous mode :- " + previousMode);
		}
		
		// For example, a previous mode of "view" and a current mode of "edit" gives true, so the
		// view id saved in view mode is not reused. A missing previous mode counts as unchanged.
		boolean modeChanged = previousMode != null
				&& !previousMode.equals(mode);

		if(log.isLoggable(Level.FINE))
		log.logp(Level.FINE, ViewPageHandler.class.getName(),
				"restorePage", "mode changed : "+modeChanged);

		// A non-null result here takes precedence over every other source below.
		String page = getView(context, mode);
		
		if(log.isLoggable(Level.FINE))
		log.logp(Level.FINE, ViewPageHandler.class.getName(),
				"restorePage", "page from getView : "+page);
		
		// The view id saved by savePage is used only while the mode stays the same.
		if(page == null && !modeChanged)
		{
			//same mode as before: reuse the page saved as render parameter.
			page = (String)context.getExternalContext()
									.getRequestParameterMap()
									.get("javax.servlet.include.path_info");
			
			if(log.isLoggable(Level.FINE))
			log.logp(Level.FINE, ViewPageHandler.class.getName(),
					"restorePage", "page from '"
					+"javax.servlet.include.path_info"+"' : "+page);
		}
		
		if(page == null)
		{
			Map sessionMap = context.getExternalContext().getSessionMap();
			if(sessionMap != null){
				// The key is built from the mode; for example, "edit" looks up
				// "com.ibm.faces.portlet.page.edit".
				page = (String)sessionMap.get("com.ibm.faces.portlet.page."+mode);
			}
			if(log.isLoggable(Level.FINE))
			log.logp(Level.FINE, ViewPageHandler.class.getName(),
					"restorePage", "page from session variable '"
								+"com.ibm.faces.portlet.page."+mode+"' : "+page);
		}
		
		if(page == null){
			// This is the last fallback, and config must be non-null when it is reached.
			page = config.getInitParameter("com.ibm.faces.portlet.page."+mode);
			if(log.isLoggable(Level.FINE))
			log.logp(Level.FINE, ViewPageHandler.class
					.getName(), "restorePage",
					"page from init parameter '"+"com.ibm.faces.portlet.page."+mode+"' : "
					+page);
		}
		
		if(log.isLoggable(Level.FINE))
		log.logp(Level.FINE, ViewPageHandler.class.getName(),
				"restorePage", "page is : "+page+
				", set as '"+"javax.servlet.include.path_info"+"' parameter");
		
		// The page can still be null here, and it is put into the map as it is.
		requestMap.put("javax.servlet.include.path_info", page);
	}
	
}
