/*
 * Holds the string keys and int codes that the portlet classes share for attributes, parameters
 * and modes. Most are final compile-time constants, which Java copies into each class that reads
 * them, so changing one needs those classes recompiled. The few declared without final are read at
 * run time and can be reassigned by any class.
 */
package com.ibm.faces20.portlet.util;

/**
 * Contains internal constants used for rendering and processing JSF portlets.
 */
public class PortletConstants {
    public final static String LIFECYCLE_ID_ATTR = "com.sun.faces.lifecycle.LIFECYCLE_ID";
    public final static String CONTEXT_FACTORY = "com.ibm.faces.CONTEXT_FACTORY";
    public final static String LIFECYCLE_FACTORY = "com.ibm.faces.LIFECYCLE_FACTORY";
    public final static String FACES_CONTEXT_ATTR = "com.ibm.faces.FACES_CONTEXT";
    public final static String REQUEST_MAP_ATTR = "com.ibm.faces.REQUEST_MAP";
    public final static String REQUEST_PARAM_MAP_ATTR = "com.ibm.faces.REQUEST_PARAM_MAP";
    public final static String VIEW_STATE = "com.ibm.faces.VIEW_STATE";
    public final static String FACES_MESSAGES = "com.ibm.faces.FACES_MESSAGES";
	/**
	 * These two values are the request attribute names the servlet spec sets on included requests
	 * for the path info and the request URI.
	 */
	public final static String SERVLET_PATH_INFO = "javax.servlet.include.path_info";
	public final static String SERVLET_REQUEST_URI = "javax.servlet.include.request_uri";
	/**
	 * Unlike the other keys, this value ends in a dot.
	 */
	public final static String PAGE_ATTR = "com.ibm.faces.portlet.page.";
	public final static String VIEW_MODE = "view";
	public final static String EDIT_MODE = "edit";
	public final static String CONFIGURE_MODE = "config";
	public final static String HELP_MODE = "help";
	public final static String MODE_ATTR = "com.ibm.faces.portlet.mode";
	public final static String FACES_ACTION = "com.ibm.faces.portlet.ACTION";
	public final static String ACTION_EVENT = "com.ibm.faces.portlet.ACTION_EVENT";

	// Key used to mark that the lifecycle is in action
	public final static String LIFECYCLE_RUN = PortletConstants.class.getName() + "_LIFECYCLE_RUN";
	
	/**
	 * This holds the same text as VIEW_MODE, so an equals comparison cannot tell the two apart.
	 */
	public final static String PORTLET_VIEW_ID = "view";
	public final static String CURRENT_PORTLET_ID = "com.ibm.faces.portlet.CURRENT_PORTLET_ID";
	//Init parameter for context factory implementation.
	public final static String INIT_PARAM_CONTEXT = "com.ibm.faces.portlet.EXTCONTEXT_RETURN_SERVLETCONTEXT";
	public final static String INIT_PARAM_ANONYMOUS_SESSION = "com.ibm.faces.portlet.CREATE_SESSION_FOR_ANONYMOUS_USER";
	
	public final static String USE_RENDER_PARAMETERS = "com.ibm.faces.portlet.USE_RENDER_PARAMETERS";
	
	public final static String UPDATE_LOCALE = "com.ibm.faces.portlet.UPDATE_LOCALE";
	
	public final static String VIEW_PARAMETER = "com.ibm.faces.portlet.VIEW_PARAM";
	public final static String VIEW_ROOT = "com.ibm.faces.portlet.VIEW_ROOT";
    /**
     * These three keys, and RENDER_UNHANDLED_FACES_MESSAGES and USE_DEBUG_PHASE_LISTENER, lack
     * final, so any class can change them and readers see the current value.
     */
    public static String ATTR_KEY_ASRA_ACTVE = "com.ibm.jsfbridge.actionsScopedRA.isActive";
    public static String ATTR_KEY_WINDOW_ID = "com.ibm.jsfbridge.portletWindowID";
    public static String ATTR_KEY_LAST_ACTION_SCOPE_ID = "com.ibm.jsfbridge.actionsScopedRA.scopeID";
	public final static String USE_PROCESSEVENT_PARAMETER = "com.ibm.faces.portlet.PROCESSEVENT_RETAIN_RENDERPARAM";
	
	public static String RENDER_UNHANDLED_FACES_MESSAGES = "com.ibm.faces.portlet.RENDER_UNHANDLED_FACES_MESSAGES";
	
	public final static String WSRP_ENCODE_RESOURCE_PATH = "com.ibm.faces.portlet.WSRP_ENCODE_RESOURCE_PATH";
	
	
	
    //CDI related constants
    public final static String CDI_REQUEST_PARAMETER = "cid";
    public final static String CDI_CONVERSATION_MAP = "com.ibm.faces.cdi.conversation_map";
    public final static String CDI_REQUEST_PARAM_MAP_ATTR = "com.ibm.faces.CDI_REQUEST_PARAM_MAP";
    
    /**
     * The two codes differ only by value. Because 0 is also the default of an unset int field,
     * such a field reads as transient.
     */
    public static final int CONVERSATION_LONGRUNNING = 1;
    public static final int CONVERSATION_TRANSIENT = 0;
    
    public static String USE_DEBUG_PHASE_LISTENER = "com.ibm.faces.portlet.USE_DEBUG_PHASE_LISTENER";
      
    public static final String VIEW_INFO = "com.ibm.faces.VIEW_INFO";

}
