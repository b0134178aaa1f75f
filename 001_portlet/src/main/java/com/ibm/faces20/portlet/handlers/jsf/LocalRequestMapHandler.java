package com.ibm.faces20.portlet.handlers.jsf;

import com.ibm.faces20.portlet.handlers.AbstractDataHandler;
import com.ibm.faces20.portlet.httpbridge.PortletRequestWrapper;
import com.ibm.faces20.portlet.httpbridge.RenderRequestWrapper;
import com.ibm.faces20.portlet.util.Decoder;
import com.ibm.ws.portletcontainer.portlet.PortletUtils;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.faces.context.FacesContext;
import javax.portlet.PortletConfig;
import javax.servlet.http.HttpServletRequest;

/**
 * JSF 2.0 Portlet Container
 * 
 * The <code>LocalRequestMapHandler</code> is responsible for persisting the 
 * JSF local request map for client components to a scope that spans multiple 
 * portlet requests (render request).
 */

public class LocalRequestMapHandler extends AbstractDataHandler{

	 /** 
     * Log this class.
     */
    private static final Logger log =
        Logger.getLogger(LocalRequestMapHandler.class.getName());
	
	public LocalRequestMapHandler(){}
	
	/**
     * Saves JSF local request map across portlet requests.
     * Generates hashCode of the local request map and uses it
     * to build the unique id of the wrapped map.
     * 
     * @param context
     *            the faces context.
     * @param sessionMap
     *            The session map.
     */
	public static void saveLocalRequestMap(FacesContext context, Map sessionMap) {
		if(log.isLoggable(Level.FINE))
        {
			log.logp(Level.FINE,  LocalRequestMapHandler.class.getName(),
					"saveLocalRequestMap", "context : "+context+
					", session map :"+sessionMap);
        }
		
		PortletRequestWrapper request = 
			(PortletRequestWrapper)context.getExternalContext().getRequest();
		
		if(log.isLoggable(Level.FINE)){
			log.logp(Level.FINE, LocalRequestMapHandler.class.getName(), 
					"saveLocalRequestMap", "request, retrieved from context is : "+request);			
		}
		Map localMap = request.getLocalMap();
		Map map = new HashMap();
		Set keys = localMap.keySet();		

		for(Iterator iter=keys.iterator(); iter.hasNext();){
			String key = (String)iter.next();
			Object value = localMap.get(key);
			if(isParamStorable(key)){
				if( (value instanceof HashMap) ){
					if(value != null && isHashMapSerializable((HashMap)value))
							map.put(key, value);
					continue;					
				}
				else{
					//do not store debug info
					if(!isDebugInfo(key) && (value instanceof Serializable)){
						map.put(key, value);
					}
				}
			}
		}
		if(log.isLoggable(Level.FINE)){
			log.logp(Level.FINE, LocalRequestMapHandler.class.getName(),
					"saveLocalRequestMap", "local map data which is getting saved is :- ",
					map);
		}

		//create unique id with this hashcode.
		String uniqueId = "localMap" + map.hashCode();
		
		//wrap in the wrapper class.
		LocalMapWrapper localMapWrapper = new LocalMapWrapper(map, uniqueId);
		
		encodeAndPlaceObject(context, "com.ibm.faces.REQUEST_MAP", 
				localMapWrapper , sessionMap);
		return;
	}
	
	/**
     * Restores JSF local request map across portlet requests.
     *  
     * @param request
     *            the portlet request.
     * @param sessionMap
     *            The session map.
     */
	public static void restoreLocalRequestMap(PortletRequestWrapper request, Map sessionMap) {
		if(log.isLoggable(Level.FINE)){
			log.logp(Level.FINE, LocalRequestMapHandler.class.getName(),
					"restoreLocalRequestMap", " request : "+request+", session map :"+sessionMap);
		}
		
		Map map = null;
		String strObject = null;
		if (sessionMap != null) {
			LocalMapWrapper localMapWrapper =  
				(LocalMapWrapper)sessionMap.get("com.ibm.faces.REQUEST_MAP");
			if(localMapWrapper != null)
			map = localMapWrapper.getLocalMap();
		}
		else {
			strObject = 
				((RenderRequestWrapper) request).getParameter("com.ibm.faces.REQUEST_MAP");

			LocalMapWrapper localMapWrapper = (LocalMapWrapper)Decoder.decodeObject(strObject);						

			if(localMapWrapper != null)
			map = localMapWrapper.getLocalMap();
		}
		
		if(log.isLoggable(Level.FINE))
		log.logp(Level.FINE, LocalRequestMapHandler.class.getName(),
				"restoreLocalRequestMap", " restored local map :- ", map);

		if(map != null){
			//update the request's local map.
			request.addLocalMap(map);
		}
		return;
	}
	
	/**
     * Restores JSF local request map across portlet requests and, when a
     * portlet config is given, also sets it as the portlet's default action
     * attribute on the servlet request.
     *  
     * @param request
     *            the portlet request.
     * @param sessionMap
     *            The session map.
     * @param config
     *            the portlet config.
     */
	public static void restoreLocalRequestMap(PortletRequestWrapper request, Map sessionMap, PortletConfig config) {
		if(log.isLoggable(Level.FINE)){
			log.logp(Level.FINE, LocalRequestMapHandler.class.getName(),
					"restoreLocalRequestMap", " request : "+request+", session map :"+sessionMap);
		}

		Map map = null;
		String strObject = null;
		if (sessionMap != null) {
			map =  
				(Map)sessionMap.get("com.ibm.faces.REQUEST_MAP");
		}
		else {
			strObject = 
				((RenderRequestWrapper) request).getParameter("com.ibm.faces.REQUEST_MAP");

			map = (Map)Decoder.decodeObject(strObject);						
		}
		
		if(log.isLoggable(Level.FINE))
		log.logp(Level.FINE, LocalRequestMapHandler.class.getName(),
				"restoreLocalRequestMap", " restored local map :- ", map);

		if(map != null){
			//update the request's local map.
			request.addLocalMap(map);
			if(config != null)
			{
				String portletConfigName = config.getPortletName();
				String nsPortletAttr = "ns_"+portletConfigName +"_default_actionattr";
				HttpServletRequest servletRequest = 
					PortletUtils.getHttpServletRequest(request.getPortletRequest());
				//Now put the attribute
				servletRequest.setAttribute(nsPortletAttr, map);
			}
		}
		return;
	}
}
