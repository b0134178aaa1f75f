/*
 * A view root whose client id is tied to the portlet namespace, so each portlet on a page gets its
 * own id prefix. getClientId asks the external context for the namespace and, when that is empty,
 * falls back to a prefix found in the request parameter values.
 */
package com.ibm.faces20.portlet;

import java.io.Serializable;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.faces.component.NamingContainer;
import javax.faces.component.UIViewRoot;
import javax.faces.context.FacesContext;

public class UIPortletViewRoot extends UIViewRoot implements NamingContainer, 
	Serializable {
	
	private static final Logger log = 
		Logger.getLogger(UIPortletViewRoot.class.getName());
	private static final long serialVersionUID = -1377963895519434713L;
	

	public UIPortletViewRoot() {
	}


	/**
	 * Copies only the view id, locale and render kit id from the given root; its children and any
	 * other state are not carried over.
	 */
	public UIPortletViewRoot( UIViewRoot viewRoot ){
		
		if(log.isLoggable(Level.FINE))
			log.logp(Level.FINE, UIPortletViewRoot.class.getName(), 
					"UIPortletViewRoot", "viewRoot : " + viewRoot);
		
		setViewId(viewRoot.getViewId());
		setLocale(viewRoot.getLocale());
		setRenderKitId(viewRoot.getRenderKitId());
		
	}
	

	
    public String getClientId(FacesContext context) {
		
		if(log.isLoggable(Level.FINE))
			log.logp(Level.FINE, UIPortletViewRoot.class.getName(), 
					"getClientId", "context : " + context);
		
		String portletId = context.getExternalContext().encodeNamespace("");
		
		if("".equals(portletId)){
			
			// No namespace from the container; derive it from the request parameters.
			return extractClientId(context);
		}
		
		if(log.isLoggable(Level.FINE))
			log.logp(Level.FINE, UIPortletViewRoot.class.getName(), 
				"getClientId", "clientId is : view" + portletId);
		
		// For example, a namespace of _p1_ gives the client id view_p1_.
		return "view" + portletId;
	}	
	
	
	private String extractClientId(FacesContext context) {
		
		String portletId = "";
		Iterator<String> itr = context.getExternalContext()
										.getRequestParameterNames();
		String param;
		String value;
		
		Map<String, String> requestParamMap = context
									.getExternalContext().getRequestParameterMap();
	
		// Returns the text before the first colon of the first value that has one, so form1:save
		// gives form1; which value counts as first follows the order of the parameter names
		// iterator. If no value has a colon, the result is the empty string.
		while(itr.hasNext()){
			param = itr.next();
			value = requestParamMap.get(param);
			if(value.contains(":")){
				
				return value.substring(0, value.indexOf(':'));
		}}
		
		if(log.isLoggable(Level.FINE))
			log.logp(Level.FINE, UIPortletViewRoot.class.getName(), 
					"extractClientId", "portletId " + portletId);
		return portletId;
		
	}
	
}
