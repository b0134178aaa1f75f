/*
 * Forwards every request parameter whose name starts with "javax.faces.partial" to the next render
 * request by setting it as a render parameter. The parameters come from the current FacesContext
 * instance, while the response comes from the context passed in. Nothing is set unless that
 * response is an ActionResponse and the faces response is not yet complete.
 */
package com.ibm.faces20.portlet.handlers.jsf;

import com.ibm.faces20.portlet.handlers.AbstractDataHandler;
import com.ibm.faces20.portlet.httpbridge.PortletExternalContextWrapper;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.faces.context.FacesContext;
import javax.portlet.ActionResponse;
import javax.portlet.PortletResponse;

/**
 * JSF 2.0 for Portlet V1
 * 
 * This class handles the faces partial information.
 * 
 */
public class  FacesPartialInfoHandler extends AbstractDataHandler {
	    
    /** 
     * Log this class.
     */
    private static final Logger log =
        Logger.getLogger(FacesPartialInfoHandler.class.getName());
	
    /**
     * Saves the partial information
     */
    public static void save(FacesContext context) {
        // The parameters are read through FacesContext.getCurrentInstance(), not through the
        // context argument.
        Map localMap = FacesContext.getCurrentInstance()
		.getExternalContext().getRequestParameterMap();
        new HashMap();
        Set keys = localMap.keySet();
        Iterator iter = keys.iterator();
        // The cast requires the external context to be a PortletExternalContextWrapper.
        PortletResponse response = 
        	((PortletExternalContextWrapper)context.getExternalContext())
        					.getPortletResponse();
        
        if(log.isLoggable(Level.FINE)){
    		log.logp(Level.FINE, 
    				FacesPartialInfoHandler.class.getName(),
    				"saveFacesPartialInfo",
    				"response ",response);
    	}
        
        while(iter.hasNext()){
        	String key = (String)iter.next();
        	// A prefix match: for example, "javax.faces.partial.ajax" is copied, but
        	// "javax.faces.source" is not.
        	if(key.startsWith("javax.faces.partial")){
        		String value = (String)localMap.get(key);
        		
        		//Only an action response gets the render parameter,
        		// and only while the response is not complete.
    			if(response instanceof ActionResponse && !context.getResponseComplete()) {
    					((ActionResponse)response).setRenderParameter(key, value);
    				}
        	}
        }
        
	}
    
}
