package com.ibm.faces20.portlet.handlers.jsf;

import com.ibm.faces20.portlet.handlers.AbstractDataHandler;
import com.ibm.faces20.portlet.httpbridge.ActionResponseWrapper;
import com.ibm.faces20.portlet.httpbridge.PortletRequestWrapper;
import com.ibm.faces20.portlet.httpbridge.RenderRequestWrapper;
import com.ibm.faces20.portlet.util.Decoder;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.faces.context.FacesContext;

/**
 * JSF 2.0 Portlet Container
 * 
 * The <code>RequestParameterHandler</code> is responsible for persisting the 
 * request parameters for client components to a scope that spans multiple 
 * portlet requests (render request).
 *
 */
public class RequestParameterHandler extends AbstractDataHandler {

	
     /** 
     * Log this class.
     */
    private static final Logger log =
        Logger.getLogger(RequestParameterHandler.class.getName());
	

	 /**
     * Saves request parameters across portlet requests.
     * Parameters that may only be kept as render parameters are set on
     * the action response; the others are collected into a map that is
     * stored under a fixed key.
     * 
     * @param context
     *            the faces context.
     * @param sessionMap
     *            The session map.
     */
	public static void saveRequestParameters(FacesContext context, 
			Map sessionMap) {
		if(log.isLoggable(Level.FINE))
        {
			log.logp(Level.FINE,  RequestParameterHandler.class.getName(),
					"saveRequestParameters", "context : "+context+
					", session map :"+sessionMap);
        }

		Map localMap = FacesContext.getCurrentInstance()
										.getExternalContext()
										.getRequestParameterMap();
		Map map = new HashMap();
		Set keys = localMap.keySet();		
		for(Iterator iter=keys.iterator(); iter.hasNext();){
			String key = (String)iter.next();
			if(isParamStorable(key)){
			
				String value = (String)localMap.get(key);
				if(value != null){
					if(isParamStorableOnlyAsRenderParam(key)){

						((ActionResponseWrapper) 
								context.getExternalContext().getResponse())
									.setRenderParameter(key, value);
					}
					else{
						map.put(key, value);
					}
				}
			}
		}
		
		if(log.isLoggable(Level.FINE)){
			log.logp(Level.FINE, RequestParameterHandler.class.getName(), 
					"saveRequestParameters", "request parameters which are getting saved is :- ",
					map);
		}
		encodeAndPlaceObject(context, "com.ibm.faces.REQUEST_PARAM_MAP",  map.size() > 0 ? map : null, sessionMap);
	}
	
	/**
	 * Restores the saved request parameters, taken from the session map if
	 * given, otherwise decoded from the render parameter, into the JSF
	 * request parameter map.
	 * 
	 * @param request
	 *            the portlet request.
	 * @param sessionMap
	 *            The session map.
	 */
	public static void restoreRequestParameters(PortletRequestWrapper request, Map sessionMap) {
		if(log.isLoggable(Level.FINE)){
			log.logp(Level.FINE, RequestParameterHandler.class.getName(),
					"restoreRequestParameters", " request : "+request+", session map : "+sessionMap);
		}
		
		Map map = null;
		String strObject = null;
		if (sessionMap != null)
		{
			map = (Map)sessionMap.get("com.ibm.faces.REQUEST_PARAM_MAP");
		}
		else {
			strObject = ((RenderRequestWrapper) request).getParameter("com.ibm.faces.REQUEST_PARAM_MAP");
			map = (Map)Decoder.decodeObject(strObject);
		}
		if(log.isLoggable(Level.FINE))
		log.logp(Level.FINE, RequestParameterHandler.class.getName(),
				"restoreRequestParameters", " restored request parameter map :- ", map);
		
		if(map != null)
		for(Iterator i=map.keySet().iterator(); i.hasNext();){
			String key = (String)i.next();
			String value = (String)map.get(key);
			
			//put the parameter back into the jsf request parameter map.
			 FacesContext.getCurrentInstance()
			.getExternalContext().getRequestParameterMap().put(key, value);

		}
		return;
	}
	
}
