/*
 * Static helpers for moving faces data between portlet phases and for sorting requests.
 * encodeAndPlaceObject puts an object into a session map when one is given. Otherwise it encodes
 * the object to a string and sets that string as a render parameter on the current action or event
 * response. The isParamStorable methods decide from a parameter name whether it may be kept, and
 * isAJAX and isPartial read the Faces-Request header of the current request. The class holds no
 * state besides constants and its logger.
 */
package com.ibm.faces20.portlet.handlers;

import com.ibm.faces20.portlet.httpbridge.ActionResponseWrapper;
import com.ibm.faces20.portlet.httpbridge.EventResponseWrapper;
import com.ibm.faces20.portlet.util.Encoder;
import com.ibm.faces20.portlet.util.PlatformCheck;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.faces.context.FacesContext;
import javax.portlet.ActionResponse;
import javax.portlet.EventResponse;

public class AbstractDataHandler {

	/**
	 * Prefix that marks a parameter as one to keep only as a render parameter; see
	 * isParamStorableOnlyAsRenderParam.
	 */
	private static final String AJAX_PARAMETER = "$$ajax";
	private static final String DEBUG_INFO = "org.apache.myfaces.debug.DEBUG_INFO";
	protected static final String JAVAX_FACES_PARTIAL_PREFIX = "javax.faces.partial";
    /**
     * Request header whose value tells full, ajax and partial-process requests apart; it is
     * compared case-insensitively with the two values below.
     */
    private static final String FACES_REQUEST = "Faces-Request";
    private static final String AJAX_REQUEST = "partial/ajax";
    private static final String PARTIAL_REQUEST = "partial/process";
	
	private static final Logger log = Logger.getLogger(AbstractDataHandler.class.getName());
	
	public static void encodeAndPlaceObject(FacesContext context, String paramName, Object object, Map sessionMap ){
	
    	if(log.isLoggable(Level.FINE))
	    	     log.logp(Level.FINE, AbstractDataHandler.class.getName(), "encodeAndPlaceObject", "context : " + context);
		
    	if(log.isLoggable(Level.FINE))
	    	     log.logp(Level.FINE, AbstractDataHandler.class.getName(), "encodeAndPlaceObject", "session map : " + sessionMap);
    	
		// A non-null session map takes priority: the object is stored under paramName as it is,
		// and no render parameter is set.
		if(sessionMap != null ){
			sessionMap.put(paramName, object);
	    	if(log.isLoggable(Level.FINE))
		    	     log.logp(Level.FINE, AbstractDataHandler.class.getName(), "encodeAndPlaceObject", "parameter having name : " + paramName + ", value : " + object + " put in session map");
			return;
		}

		// Stays null when object is null, and a null string skips the render parameter step below,
		// so a null object with no session map is dropped.
		String strObject = null;
		if(object != null){
			
	    	if(log.isLoggable(Level.FINE))
		    	     log.logp(Level.FINE, AbstractDataHandler.class.getName(), "encodeAndPlaceObject", "session map is null, stroing object as render parameter ");
			
			if(log.isLoggable(Level.FINE))
			     log.logp(Level.FINE, AbstractDataHandler.class.getName(), "encodeAndPlaceObject", "encoding object : " + object);
			
			// Encoder.encodeObject produces the string that is then carried as the render
			// parameter value.
			strObject = Encoder.encodeObject(object);
			
			if(log.isLoggable(Level.FINE))
			     log.logp(Level.FINE, AbstractDataHandler.class.getName(), "encodeAndPlaceObject", "encoded string is : ");
		}
			
		if( paramName != null && strObject != null ){
			
			// The response must be an EventResponseWrapper or an ActionResponseWrapper; any other
			// type fails the cast on the else branch.
			if(context.getExternalContext().getResponse() instanceof EventResponseWrapper ){

				EventResponse eventResponse = (EventResponseWrapper)context.getExternalContext().getResponse();
				eventResponse.setRenderParameter(paramName, strObject);
				if(log.isLoggable(Level.FINE))
				     log.logp(Level.FINE, AbstractDataHandler.class.getName(), "encodeAndPlaceObject", "object is set as render parameter " + paramName + " on event response object");
				
			}else{

				ActionResponse actionResponse = (ActionResponseWrapper)context.getExternalContext().getResponse();
				actionResponse.setRenderParameter(paramName, strObject);
				if(log.isLoggable(Level.FINE))
				     log.logp(Level.FINE, AbstractDataHandler.class.getName(), "encodeAndPlaceObject", "object is set as render parameter " + paramName + " on action response object");
				
			}		
			
		}

	}

	

	/**
	 * True only for names starting with $$ajax; paramName must not be null.
	 */
	public static boolean isParamStorableOnlyAsRenderParam(String paramName) {
	
		if (paramName.startsWith(AJAX_PARAMETER)) {
	    	if(log.isLoggable(Level.FINE))
		    	     log.logp(Level.FINE, AbstractDataHandler.class.getName(), "isParamStorable", "parameter : " + paramName + ", isStrorable as render parameter only : true" );			
			return true;
		} else {

	    	if(log.isLoggable(Level.FINE))
	    	     log.logp(Level.FINE, AbstractDataHandler.class.getName(), "isParamStorable", "parameter : " + paramName + ", isStrorable as render parameter only : false" );			

			return false;
		}
	
	}
	
	/**
	 * Returns false at the first value that is not Serializable, and a null value counts as not
	 * Serializable; an empty map gives true. Keys are not checked.
	 */
	public static boolean isHashMapSerializable(HashMap hashMap){
		boolean hashMap_seriliazble = true;
		for(Object value : hashMap.values()){
			if(!(value instanceof Serializable)){
				hashMap_seriliazble = false;
				break;
			}
		}
		return hashMap_seriliazble;
	}
	
	/**
	 * Names under the javax., com.ibm.faces., com.sun.faces. and com.ibm.ws.jsf. prefixes are not
	 * storable, and neither are the exact names __LINK_TARGET__, cid and jsf_sequence; every other
	 * name is. paramName must not be null.
	 */
	public static boolean isParamStorable(String paramName) {
		
		if (paramName.startsWith("javax.")) {
	    	if(log.isLoggable(Level.FINE))
    	     log.logp(Level.FINE, AbstractDataHandler.class.getName(), "isParamStorable", "parameter : " + paramName + ", isStrorable : false" );			
			return false;
		} else if (paramName.startsWith("com.ibm.faces.")) {
	    	if(log.isLoggable(Level.FINE))
  	     log.logp(Level.FINE, AbstractDataHandler.class.getName(), "isParamStorable", "parameter : " + paramName + ", isStrorable : false" );			
			return false;
		} else if (paramName.startsWith("com.sun.faces.")) {
	    	if(log.isLoggable(Level.FINE))
	  	     log.logp(Level.FINE, AbstractDataHandler.class.getName(), "isParamStorable", "parameter : " + paramName + ", isStrorable : false" );			
			return false;
		} else if (paramName.startsWith("com.ibm.ws.jsf.")) {
	    	if(log.isLoggable(Level.FINE))
	  	     log.logp(Level.FINE, AbstractDataHandler.class.getName(), "isParamStorable", "parameter : " + paramName + ", isStrorable : false" );			
			return false;
		} else if (paramName.equals("__LINK_TARGET__")) {
	    	if(log.isLoggable(Level.FINE))
	  	     log.logp(Level.FINE, AbstractDataHandler.class.getName(), "isParamStorable", "parameter : " + paramName + ", isStrorable : false" );			
			return false;
		} else if (paramName.equals("cid")) {
	    	if(log.isLoggable(Level.FINE))
	  	     log.logp(Level.FINE, AbstractDataHandler.class.getName(), "isParamStorable", "parameter : " + paramName + ", isStrorable : false" );			
			return false;
		} else if (paramName.equals("jsf_sequence")) {
	    	if(log.isLoggable(Level.FINE))
	  	     log.logp(Level.FINE, AbstractDataHandler.class.getName(), "isParamStorable", "parameter : " + paramName + ", isStrorable : false" );			
			return false;
		} else {
	    	if(log.isLoggable(Level.FINE))
		    	     log.logp(Level.FINE, AbstractDataHandler.class.getName(), "isParamStorable", "parameter : " + paramName + ", isStrorable : true" );			

			return true;
		}
	
	}


	/**
	 * Matches any key that starts with the debug info name, so keys with a suffix count too.
	 */
	public static boolean isDebugInfo(String key) {
		
		return key.startsWith(DEBUG_INFO);
		
	}


	public static String getView(FacesContext context, String mode) {

		return null;
		
	}

	
	/**
	 * Probes for javax.el.ExpressionFactory; a null result from PlatformCheck.loadClass and a
	 * ClassNotFoundException both give false.
	 */
	public static boolean isJSF12() {

		String expressionFactory = "javax.el.ExpressionFactory";
		try {
			Class x = PlatformCheck.loadClass(expressionFactory);
			if(x == null )
			{ 
				if(log.isLoggable(Level.FINE))
	 		    	     log.logp(Level.FINE, AbstractDataHandler.class.getName(), "isJSF12", "isJSF12 : false");
				return false;
			}
			else
			{
				if(log.isLoggable(Level.FINE))
	 		    	     log.logp(Level.FINE, AbstractDataHandler.class.getName(), "isJSF12", "isJSF12 : true" );
				return true;
			}
		}catch(ClassNotFoundException e){		
			if(log.isLoggable(Level.FINE))
 		    	     log.logp(Level.FINE, AbstractDataHandler.class.getName(), "isJSF12", "ClassNotFoundException, isJSF12 : false");
			return false;
		}
	}

	
	/**
	 * True only when the Faces-Request header is present and equals partial/ajax, ignoring case; a
	 * partial/process request gives false here.
	 */
	public static boolean isAJAX() {
		// Faces-Request header values:
		// partial/ajax for ajax
		// partial/process for mix
		// nothing specified for normal request.

		boolean isFaces = FacesContext.getCurrentInstance().getExternalContext().getRequestHeaderMap().containsKey(FACES_REQUEST);
		
		
		if (log.isLoggable(Level.FINE))
		     log.logp(Level.FINE, AbstractDataHandler.class.getName(), "isAjax", "isFaces " + isFaces);

		// containsKey is checked first, so get() is not reached when the header is missing.
		if(isFaces && FacesContext.getCurrentInstance().getExternalContext()
					   .getRequestHeaderMap().
					   get(FACES_REQUEST).
					   equalsIgnoreCase(AJAX_REQUEST)){
					   if (log.isLoggable(Level.FINE)) 
						   log.logp(Level.FINE, AbstractDataHandler.class.getName(), "isAjax : ", "true"); 
	            return true;
		}else{
            if (log.isLoggable(Level.FINE))   
            	log.logp(Level.FINE, AbstractDataHandler.class.getName(), "isAjax : ", "false");
            return false;
		}
	}
	
	/**
	 * Same test as isAJAX but for partial/process, so at most one of the two can be true for a
	 * request.
	 */
	public static boolean isPartial() {
		// Faces-Request header values:
		// partial/ajax for ajax
		// partial/process for mix
		// nothing specified for normal request.

		boolean isFaces = FacesContext.getCurrentInstance().getExternalContext().getRequestHeaderMap().containsKey(FACES_REQUEST);
		
		
		if (log.isLoggable(Level.FINE))
		     log.logp(Level.FINE, AbstractDataHandler.class.getName(), "isPartial", "isFaces " + isFaces);

		if(isFaces && FacesContext.getCurrentInstance().getExternalContext()
					   .getRequestHeaderMap().
					   get(FACES_REQUEST).
					   equalsIgnoreCase(PARTIAL_REQUEST)){
					   if (log.isLoggable(Level.FINE)) 
					   	   log.logp(Level.FINE, AbstractDataHandler.class.getName(), "isPartial : ", "true"); 
	           return true;
		}else{
           if (log.isLoggable(Level.FINE))   
           	log.logp(Level.FINE, AbstractDataHandler.class.getName(), "isPartial : ", "false");
           	return false;
		}
	}
	
	
	
}
