/*
 * Adapts a JSF ExternalContext to a portlet container by wrapping another ExternalContext and
 * forwarding most calls to it, while peeling servlet wrapper layers off its request and response
 * to reach the underlying portlet objects. The URL encoders pick the kind of portlet URL from the
 * type of the current response: action, render or resource. They carry the view path in the
 * javax.servlet.include.path_info parameter, which getRequestPathInfo reads back on the next
 * request. encodeBookmarkableURL adds a VIEW_PARAM marker that encodeActionURL turns into a render
 * URL. Parameter, render-parameter, config and preference maps are built on first use and cached
 * for the wrapper's lifetime, and a wrapper-held map can replace the session map for anonymous
 * users.
 */
package com.ibm.faces20.portlet.httpbridge;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.Principal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.faces.context.ExternalContext;
import javax.faces.lifecycle.ClientWindow;
import javax.portlet.ActionResponse;
import javax.portlet.BaseURL;
import javax.portlet.PortletConfig;
import javax.portlet.PortletRequest;
import javax.portlet.PortletResponse;
import javax.portlet.PortletURL;
import javax.portlet.RenderRequest;
import javax.portlet.RenderResponse;
import javax.portlet.ResourceRequest;
import javax.portlet.ResourceResponse;
import javax.portlet.ResourceURL;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponseWrapper;

public class PortletExternalContextWrapper extends ExternalContext {

    /**
     * The wrapped context. getPortletRequest and getPortletResponse dig the portlet objects out of
     * its request and response.
     */
    private ExternalContext context          = null;
    private PortletConfig portletConfig      = null;
    /**
     * Cache for getRequestParameterMap. It is built from the wrapped context on the first call and
     * reused after that.
     */
    private Map requestParameterMap          = null;
    /**
     * This map and the next two are created by their getters on first use and then returned
     * unchanged for as long as this wrapper lives.
     */
    private Map renderParameterMap           = null;
    private Map configParameterMap           = null;
    private Map portletPreferencesMap        = null;
    /**
     * getServerAbsoluteURL keeps a path that already starts with either of these two roots. Any
     * other path gets contextRootlogged put in front.
     */
    private String contextRoot               = "/wps/portal";
    private String contextRootlogged         = "/wps/myportal";
    /**
     * Map used in place of the session map for requests with neither a portlet session nor a user
     * principal. getSessionMap creates it and reuses it for this wrapper.
     */
    private Map anoymousSessionMap           = null;
    public Map < String , List < String >> viewParams = null;
    private ClientWindow _clientWindow;

    
    private static final Logger log = Logger.getLogger(PortletExternalContextWrapper.class.getName());
    
    /**
     * Only stores the two references. No map or URL work happens until the getters are called.
     */
    public PortletExternalContextWrapper(ExternalContext externalContext,
            PortletConfig config) {

    	context = externalContext;
        portletConfig = config;
        if(log.isLoggable(Level.FINE))
            log.logp(Level.FINE, PortletExternalContextWrapper.class.getName(),"PortletELContextWrapper",
                        "ELContext  : "+externalContext+", PortletConfig : "+config);
    }

    /**
     * Walks down the response to a portlet response: a PortletResponse is returned directly, and a
     * PortletResponseWrapper is unwrapped one more level. Any other innermost object yields null.
     */
    public PortletResponse getPortletResponse() {
    	if(log.isLoggable(Level.FINE))
    	    log.logp(Level.FINE, PortletExternalContextWrapper.class.getName(),"getPortletResponse",
                    "ELContext  : "+context);
		
	    Object resp = context.getResponse();
	    // Each HttpServletResponseWrapper layer is removed in turn, so nested wrappers of any
	    // depth reach the base response.
	    while (resp instanceof HttpServletResponseWrapper) {
	      resp = ((HttpServletResponseWrapper)resp).getResponse();      
	    }
    	
    	if (resp instanceof PortletResponse) {
    		return (PortletResponse)resp;
    	}
    	else if (resp instanceof PortletResponseWrapper) {
    		return ((PortletResponseWrapper)resp).getPortletResponse();
    	}
    	return null;
    }
    
    /**
     * Mirror of getPortletResponse for the request side. getRequest returns this result, so its
     * callers see the portlet request or null, never a servlet wrapper.
     */
    public PortletRequest getPortletRequest() {
    	if(log.isLoggable(Level.FINE))
    	    log.logp(Level.FINE, PortletExternalContextWrapper.class.getName(),"getPortletRequest",
                    "ELContext  : "+context);
		
    	Object req = context.getRequest();
	    while (req instanceof HttpServletRequestWrapper) {
    		req = ((HttpServletRequestWrapper)req).getRequest();
	    }
    	
    	if (req instanceof PortletRequest) {
    		return  (PortletRequest)req;
    	}
    	else if (req instanceof PortletRequestWrapper) {
    		return ((PortletRequestWrapper)req).getPortletRequest();
    	}
	
    	return null;
    }

    public void dispatch(String path) 
    	throws IOException {
    	if(log.isLoggable(Level.FINE))
    	    log.logp(Level.FINE, PortletExternalContextWrapper.class.getName(),"dispatch",
                    "ELContext  : "+context);
		
        context.dispatch(path);
    }
    
    /**
     * A URL counts as absolute when it starts with http: or https: in any case. It also counts as
     * absolute when the text before its first colon contains none of ; / # ? or space. So
     * "mailto:x" is absolute, while "/a:b" is not (its scheme part is "/a"), and a URL without a
     * colon never is.
     */
    private boolean isAbsolutePath(String url){
    	if(log.isLoggable(Level.FINE))
    	    log.logp(Level.FINE, PortletExternalContextWrapper.class.getName(),"isAbsolutePath",
                    "url " + url);

    	url=url.toLowerCase();
        if (url.startsWith("http:") || url.startsWith("https:")){
            return true;
        }
    	
        int i = url.indexOf(":");
        
        if (i == -1) {
        	return false;
        }

        String scheme = url.substring(0, i);
        if(log.isLoggable(Level.FINE))
            log.logp(Level.FINE, PortletExternalContextWrapper.class.getName(),"isAbsolutePath",
                    "scheme "+scheme);
        if (scheme.indexOf(";") != -1) {
        	return false;
        }

        if (scheme.indexOf("/") != -1) {
        	return false;
        }

        if (scheme.indexOf("#") != -1) {
        	return false;
        }

        if (scheme.indexOf("?") != -1) {
        	return false;
        }

        if (scheme.indexOf(" ") != -1) {
        	return false;
        }

        return true;
    	
    }
    
    /**
     * Builds the target URL of a JSF action, choosing its form from the current response. Outside
     * the action phase, a query with the VIEW_PARAM marker gives a render URL. In the action phase
     * the result is a server-absolute or unchanged string. Otherwise it is a portlet action URL
     * whose path_info parameter is read back by getRequestPathInfo on the follow-up request.
     */
    public String encodeActionURL(String url) {
    	if(log.isLoggable(Level.FINE))
    	    log.logp(Level.FINE, PortletExternalContextWrapper.class.getName(),"encodeActionURL",
                    "url " + url);

    	PortletURL actionURL = null;
    	String params = null;
    	
    	// The query is split off only when '?' is not the first character. For "?a=1", n is 0, so
    	// params stays null and the whole string is kept as the path.
    	int n = url.indexOf('?');
    	if (n > 0) {
    	  params = url.substring(n+1);
    	  url = url.substring(0,n);
    	}
    	if(log.isLoggable(Level.FINE))
    	    log.logp(Level.FINE, PortletExternalContextWrapper.class.getName(),"encodeActionURL",
                    "The Portal context path is "+
                    		 getPortletRequest().getPortalContext());
    	
    	// Strips the context path, then the fixed servlet path "/portlet". Under context path
    	// "/ctx", "/ctx/portlet/a.xhtml" becomes "/a.xhtml" before it is stored as path_info.
    	if (url.startsWith(getRequestContextPath()))
    		url = url.substring(getRequestContextPath().length());
    	if (url.startsWith(getRequestServletPath()))
    		url = url.substring(getRequestServletPath().length());

        // encodeBookmarkableURL adds the VIEW_PARAM marker, and a marked URL becomes a render URL
        // rather than an action URL. addParams drops the marker again, so it never reaches the
        // URL's parameters. The action phase can make no portlet URL, so there it is handled below.
        if ((params != null) && (params.contains("com.ibm.faces.portlet.VIEW_PARAM")) && !(getPortletResponse() instanceof ActionResponse)) {
        	// Both render and resource responses can create render URLs. Any other response type
        	// leaves actionURL null.
        	if (getPortletResponse() instanceof RenderResponse)
                actionURL = ((RenderResponse)getPortletResponse()).createRenderURL();
        	else if (getPortletResponse() instanceof ResourceResponse)
                actionURL = ((ResourceResponse) getPortletResponse()).createRenderURL();
        }
        else if (getPortletResponse() instanceof ActionResponse) {
        	// In the action phase a URL without "//" becomes a server-absolute URL. A URL
        	// containing "//" is returned as it is, with its parameters.
        	if( url.indexOf("//") == -1){
        		int k = url.indexOf('?');
        		String jspUrl = url;
        		if (k > 0)
        			jspUrl = url.substring(0, k);
        		// The query was already cut off at the top, so isAbsolutePath sees only the path,
        		// and a scheme URL such as "mailto:x" is returned as that path.
        		if (isAbsolutePath(url)) {
        			return url;
        		}
        		
        		if (log.isLoggable(Level.FINE))
        			log.logp(Level.FINE, PortletExternalContextWrapper.class.getName(),
                    "encodeActionURL",
                    "The absolute url returned is "+
                    		getServerAbsoluteURL(url));
        		// The path is resolved against the folder of the current view, then prefixed with
        		// the scheme, host and port of the portlet request.
        		return getServerAbsoluteURL(url);
        	}
        	return params == null ? url : url + "?" + params;
        }
        else{
        	if (getPortletResponse() instanceof RenderResponse)
        		actionURL = ((RenderResponse)getPortletResponse()).createActionURL();
        	else if (getPortletResponse() instanceof ResourceResponse)
        		actionURL = ((ResourceResponse) getPortletResponse()).createActionURL();
        }

    	// The stripped path becomes the path_info parameter. getRequestPathInfo falls back to this
    	// request parameter when no include attribute is set.
    	if (url != null && actionURL != null)
    		actionURL.setParameter("javax.servlet.include.path_info", url);

    	// Java binds this call to the PortletURL overload of addParams, the most specific one for
    	// the declared type of actionURL.
    	if (params != null && actionURL != null) {
    		addParams(params, actionURL);
    	}

    	if(log.isLoggable(Level.FINE))
    	    log.logp(Level.FINE, PortletExternalContextWrapper.class.getName(),"encodeActionURL",
                    "The actionURLString is set to "+
                    		actionURL.toString());
    	return actionURL.toString();
    }
    
    /**
     * Example: with request path info "/pages/v.xhtml", the path "a.xhtml" resolves to
     * "/portlet/pages/a.xhtml". It starts with neither root, so contextRootlogged is put in front.
     * Then scheme, "://", server name, ":" and port are prepended, and the port is written even
     * when it is the default for the scheme.
     */
    private String getServerAbsoluteURL(String path) {
    	if(log.isLoggable(Level.FINE))
    	    log.logp(Level.FINE, PortletExternalContextWrapper.class.getName(),"getServerAbsoluteURL",
                    "path " + path);
		
        path = getPathFromURL(path);
        StringBuffer sb = new StringBuffer(path.length()+20);

        if( !path.startsWith(contextRoot) && !path.startsWith(contextRootlogged)){
        	path = contextRootlogged+path;
        }
    	return sb.append(getPortletRequest().getScheme()).
    					  append("://").
    					  append(getPortletRequest().getServerName()).
    					  append(":").
    					  append(getPortletRequest().getServerPort()).
    					  append(path).toString();
    }

    /**
     * Resolves a URL against the folder of the current view, whose id is the servlet path
     * "/portlet" joined with the request path info. A URL that starts with "/" after the dot
     * segments are stripped is returned as it is.
     */
    private String getPathFromURL(String url){
    	if(log.isLoggable(Level.FINE))
    	    log.logp(Level.FINE, PortletExternalContextWrapper.class.getName(),"getPathFromURL",
                    "url " + url);
		
    	String pathInfo = getRequestPathInfo();
        String servletPath = getRequestServletPath();
        String currentViewId = pathInfo;
        if(servletPath != null) {
            if(pathInfo != null) {
                currentViewId = servletPath + pathInfo;
            } else {
                currentViewId = servletPath;
            }
        }
        
         // Cuts off the last segment to get the folder: "/portlet/pages/v.xhtml" gives
         // "/portlet/pages".
         int i= currentViewId.lastIndexOf('/');
         currentViewId = currentViewId.substring(0,i);

         // One leading "./" is removed, then every leading three-character "../" or "/.." is
         // removed in turn, each going one folder up from the current view's. A path that is then
         // still relative is resolved against that folder: from "/pages/x/v.xhtml",
         // "../a.xhtml" gives "/pages/a.xhtml"; "/../a" gives "/a".
         if (url.startsWith("./")) {
             url = url.substring (2);
         }
         
         // strip leading parent-directory segments
         while (url.startsWith("../") || url.startsWith("/..")) {
        	 url = url.substring (3);
        	 // Math.max stops the -1 from lastIndexOf from reaching substring. Extra "../"
        	 // segments beyond the top therefore leave an empty folder instead of throwing.
        	 currentViewId = currentViewId.substring(0, Math.max(0, currentViewId.lastIndexOf('/')));
         }
         if (!url.startsWith("/")) {
        	 url = currentViewId + "/" + url;
         }
         
        
         if(log.isLoggable(Level.FINE))
     	    log.logp(Level.FINE, PortletExternalContextWrapper.class.getName(),"getPathFromURL",
                     "url " + url);
         return url;
    }
    
	/**
	 * Without a render response there is no response namespace, so the name is prefixed with the
	 * value stored in the session map under the CURRENT_PORTLET_ID key. The session map is fetched
	 * in both cases, so for an anonymous user this call can create the wrapper-held map described
	 * at getSessionMap.
	 */
	public String encodeNamespace(String name) {
    	if(log.isLoggable(Level.FINE))
    	    log.logp(Level.FINE, PortletExternalContextWrapper.class.getName(),"encodeNamespace",
                    "name " + name);
		
        String ns = null;

        Map sessionMap = this.getSessionMap();

        if (this.getPortletResponse() instanceof RenderResponse) {
        	ns = ((RenderResponse)this.getPortletResponse()).getNamespace();        	
    		if (log.isLoggable(Level.FINE))
     	    	log.logp(Level.FINE, PortletExternalContextWrapper.class.getName(),"encodeNamespace()",
                      "namespace instanceOf RenderResponse " + ns + name);
    		return ns+name;           	
        } else {
        	return (String) sessionMap.get("com.ibm.faces.portlet.CURRENT_PORTLET_ID") + name;
        }
    }
    
    /**
     * Partial action URLs are encoded exactly like resource URLs.
     */
    public String encodePartialActionURL(String url) {
        return encodeResourceURL (url);
    }

    /**
     * URLs with a non-http scheme are left as they are, and relative .jsp or .xhtml views become
     * portlet resource or render URLs. Everything else goes through the response's encodeURL,
     * after relative paths are made context-absolute.
     */
    public String encodeResourceURL(String url) {
        if(log.isLoggable(Level.FINE))
      	    log.logp(Level.FINE, PortletExternalContextWrapper.class.getName(),"encodeResourceURL",
                      "url " + url);
    	  String protocol = getURLProtocol(url);
    	  if(protocol!=null && !protocol.startsWith("http")){
    		  return url;
    	  }
       
        
        // A URL containing "//", whether full or protocol-relative, skips view handling and goes
        // straight to the context-path and encodeURL steps.
        if(url.indexOf("//")== -1){
	    	String params = null;
	    	int n = url.indexOf('?');
	    	String jspUrl=url;
	    	if (n > 0) {
	    		params = url.substring(n+1);
	    		jspUrl = url.substring(0,n);
	    	}
	    	// Only .jsp and .xhtml views get portlet URLs, and only where the response can make
	    	// them. Other relative resources fall through to plain encodeURL below.
	    	if((jspUrl.endsWith(".jsp") || jspUrl.endsWith(".xhtml"))
	    			&& (getPortletResponse() instanceof RenderResponse || getPortletResponse() instanceof ResourceResponse)){
	    		url = jspUrl;
		    	if (url.startsWith(getRequestContextPath()))
		    		url = url.substring(getRequestContextPath().length());
		
		    	if (url.startsWith(getRequestServletPath()))
		    		url = url.substring(getRequestServletPath().length());
		    		                    	
				// For a portlet context of major version 2, the view goes into a resource URL
				// whose resource ID is the path without its first character, so "/a.xhtml" gives
				// "a.xhtml". Other versions use a render URL that carries the path in path_info,
				// as encodeActionURL does.
				if (this.portletConfig.getPortletContext().getMajorVersion() == 2)
				{
					ResourceURL actionURL = null;
					if (getPortletResponse() instanceof RenderResponse)
						actionURL = ((RenderResponse)getPortletResponse()).createResourceURL();
					else if (getPortletResponse() instanceof ResourceResponse)
						actionURL =((ResourceResponse)getPortletResponse()).createResourceURL();


                     if (actionURL != null)
        					actionURL.setResourceID(url.substring(1));

                	if (params != null && actionURL != null) {
                		// actionURL is declared as a ResourceURL here, so this call binds to the
                		// BaseURL overload of addParams.
                		addParams(params, actionURL);
                	}
		
                	return actionURL.toString();
				}
				else
				{
	                PortletURL actionURL = null;
	                if (getPortletResponse() instanceof RenderResponse)
	                        actionURL = ((RenderResponse)getPortletResponse()).createRenderURL();
	                else if (getPortletResponse() instanceof ResourceResponse)
	                        actionURL = ((ResourceResponse)getPortletResponse()).createRenderURL();

	            	if (url != null && actionURL != null)
	            		actionURL.setParameter("javax.servlet.include.path_info", url);
	
	            	if (params != null && actionURL != null) {
	            		addParams(params, actionURL);
	            	}
	
	            	return actionURL.toString();
				}
	          
	    	}
        }
    	// A relative URL without a colon gets a context path in front. In the render phase it
    	// comes from the javax.servlet.include.context_path request attribute, and in the resource
    	// phase from the wrapped context, so "img/a.png" becomes path + "/img/a.png". In other
    	// phases the URL stays relative.
    	if (!(url.startsWith("/")) && url.indexOf(':') == -1){
            String path = null;
    		if (getPortletRequest() instanceof RenderRequest) {
    			path = (String)((RenderRequest)getPortletRequest()).getAttribute("javax.servlet.include.context_path");
            	url = path+"/"+url;
    		}
    		else if (getPortletRequest() instanceof ResourceRequest) {
    			path = this.context.getRequestContextPath();
            	url = path+"/"+url;
    		}
            if(log.isLoggable(Level.FINE))
                log.logp(Level.FINE, PortletExternalContextWrapper.class.getName(),"encodeResourceURL()",
                          "url is " + url);
    	}
    	// Only render and resource responses encode the URL. For any other response it is returned
    	// as prepared above.
    	if (getPortletResponse() instanceof RenderResponse) {
        	  if(log.isLoggable(Level.FINE))
        	    log.logp(Level.FINE, PortletExternalContextWrapper.class.getName(),"encodeResourceURL",
                          "url instanceOf RenderResponse " + ((RenderResponse)getPortletResponse()).encodeURL(url));
		  
        	return ((RenderResponse)getPortletResponse()).encodeURL(url);
    	}
    	else if (getPortletResponse() instanceof ResourceResponse) {
        	   if(log.isLoggable(Level.FINE))
           	    log.logp(Level.FINE, PortletExternalContextWrapper.class.getName(),"encodeResourceURL",
                           "url instanceOf Resource " + ((ResourceResponse)getPortletResponse()).encodeURL(url));
		
    		return ((ResourceResponse)getPortletResponse()).encodeURL(url);
    	}

    	if(log.isLoggable(Level.FINE))
    	    log.logp(Level.FINE, PortletExternalContextWrapper.class.getName(),"encodeResourceURL",
                    "returned url is " + url);
		
    	return url;
    }

    /**
     * Returns the public viewParams field itself, not a copy.
     */
    public Map<String,List<String>> getViewParamNameValue() {
    	return viewParams;
    }


    /**
     * This parses "a=1&b=2" into a=1 and b=2, with values left undecoded. A last pair without
     * '=' gets an empty value. A VIEW_PARAM name is skipped whatever its case.
     */
    private void addParams(String params, PortletURL portletUrl) {
    	// Nothing is set unless the query holds at least one '=', so "a&b" adds no parameters at
    	// all.
    	if(params != null && params.indexOf("=") > -1){
        	int pos1 = 0, pos2 =0;
        	String name = null, value = null;

        	// Trace for "a=1&b": the first pass reads name "a" and value "1" and moves pos1 past
        	// '&' to 4. The second pass finds no '=', appends one so params is "a=1&b=", reads
        	// name "b" with value "", and sets pos1 to -1, which ends the loop.
        	while(pos1 > -1 ){
        		pos2 = params.indexOf("=", pos1);
        		if (pos2 == -1) {
        			pos2 = params.length();
        			params = params + "=";
        		}
        		name = params.substring(pos1, pos2);
        		pos1 = params.indexOf("&", pos2);
        		if(pos1 == -1){
        			value = params.substring(pos2 +1);
        		}else{
        			value = params.substring(pos2 +1, pos1);
        			pos1++;
        		}
        		if(!name.equalsIgnoreCase("com.ibm.faces.portlet.VIEW_PARAM")){
        	    	portletUrl.setParameter(name, value);        			
        		}
        	}
    		
    	} 
        
    }

    /**
     * Same parsing as the PortletURL version, for a BaseURL such as the ResourceURL built in
     * encodeResourceURL. A PortletURL argument binds to the other overload because it is more
     * specific.
     */
    private void addParams(String params, BaseURL portletUrl) {
    	if(params != null && params.indexOf("=") > -1){
        	int pos1 = 0, pos2 =0;
        	String name = null, value = null;

        	while(pos1 > -1 ){
        		pos2 = params.indexOf("=", pos1);
        		if (pos2 == -1) {
        			pos2 = params.length();
        			params = params + "=";
        		}
        		name = params.substring(pos1, pos2);
        		pos1 = params.indexOf("&", pos2);
        		if(pos1 == -1){
        			value = params.substring(pos2 +1);
        		}else{
        			value = params.substring(pos2 +1, pos1);
        			pos1++;
        		}
        		if(!name.equalsIgnoreCase("com.ibm.faces.portlet.VIEW_PARAM")){
        	    	portletUrl.setParameter(name, value);
        		}
        			
        	}
    	} 
        
    }

    public Map getApplicationMap() {
    	if(log.isLoggable(Level.FINE))
    	    log.logp(Level.FINE, PortletExternalContextWrapper.class.getName(),"getApplicationMap",
                    "ELContext  : "+context);
		
        return context.getApplicationMap();
    }

    public String getAuthType() {
    	if(log.isLoggable(Level.FINE))
    	    log.logp(Level.FINE, PortletExternalContextWrapper.class.getName(),"getAuthType",
                    "ELContext  : "+context);
		
        return context.getAuthType();
    }

    /**
     * Returns the servlet context only when the EXTCONTEXT_RETURN_SERVLETCONTEXT init parameter is
     * "true" in any case. Otherwise the wrapped context's object is cast to PortletContextWrapper
     * and its portlet context is returned.
     */
    public Object getContext() {
    	if(log.isLoggable(Level.FINE))
    	    log.logp(Level.FINE, PortletExternalContextWrapper.class.getName(),"getContext",
                    "ELContext  : "+context);
		
        String initParam = getInitParameter("com.ibm.faces.portlet.EXTCONTEXT_RETURN_SERVLETCONTEXT");
        if (initParam != null && initParam.toLowerCase().equals("true"))
            return context.getContext();
        return ((PortletContextWrapper)context.getContext()).getPortletContext();
    }

    public String getInitParameter(String name)
    {
    	if(log.isLoggable(Level.FINE))
    	    log.logp(Level.FINE, PortletExternalContextWrapper.class.getName(),"getInitParameter",
                    "ELContext  : "+context);
		
        return context.getInitParameter(name);
    }

    public Map getInitParameterMap() {
    	if(log.isLoggable(Level.FINE))
    	    log.logp(Level.FINE, PortletExternalContextWrapper.class.getName(),"getInitParameterMap",
                    "ELContext  : "+context);
		
        return context.getInitParameterMap();
    }

    public String getRemoteUser() {
    	if(log.isLoggable(Level.FINE))
    	    log.logp(Level.FINE, PortletExternalContextWrapper.class.getName(),"getRemoteUser",
                    "ELContext  : "+context);
		
        return context.getRemoteUser();
    }

    /**
     * Returns the unwrapped portlet request, not the wrapped context's request object, so callers
     * get a PortletRequest or null.
     */
    public Object getRequest() {  	
    	if(log.isLoggable(Level.FINE))
    	    log.logp(Level.FINE, PortletExternalContextWrapper.class.getName(),"getRequest",
                    "ELContext  : "+context);
		
    	return getPortletRequest();
    }

    public String getRequestContextPath() {
    	
    	if(log.isLoggable(Level.FINE))
    	    log.logp(Level.FINE, PortletExternalContextWrapper.class.getName(),"getRequestContextPath",
                    "ELContext  : "+context);
		
    	return context.getRequestContextPath();
    }

    public Map getRequestCookieMap() {
    	if(log.isLoggable(Level.FINE))
    	    log.logp(Level.FINE, PortletExternalContextWrapper.class.getName(),"getRequestCookieMap",
                    "ELContext  : "+context);
		
        return context.getRequestCookieMap();
    }

    public Map getRequestHeaderMap() {
    	if(log.isLoggable(Level.FINE))
    	    log.logp(Level.FINE, PortletExternalContextWrapper.class.getName(),"getRequestHeaderMap",
                    "ELContext  : "+context);
		
        return context.getRequestHeaderMap();
    }

    public Map getRequestHeaderValuesMap() {
    	if(log.isLoggable(Level.FINE))
    	    log.logp(Level.FINE, PortletExternalContextWrapper.class.getName(),"getRequestHeaderValuesMap",
                    "ELContext  : "+context);
		
        return context.getRequestHeaderValuesMap();
    }

    public Locale getRequestLocale() {
    	if(log.isLoggable(Level.FINE))
    	    log.logp(Level.FINE, PortletExternalContextWrapper.class.getName(),"getRequestLocale",
                    "ELContext  : "+context);
		
        return context.getRequestLocale();
    }

    public Iterator getRequestLocales() {
    	if(log.isLoggable(Level.FINE))
    	    log.logp(Level.FINE, PortletExternalContextWrapper.class.getName(),"getRequestLocales",
                    "ELContext  : "+context);
		
        return context.getRequestLocales();
    }

    public Map getRequestMap() {
    	if(log.isLoggable(Level.FINE))
    	    log.logp(Level.FINE, PortletExternalContextWrapper.class.getName(),"getRequestMap",
                    "ELContext  : "+context);
		
        return context.getRequestMap();
    }

    public Map getRequestParameterMap()
    {
    	if(log.isLoggable(Level.FINE))
    	    log.logp(Level.FINE, PortletExternalContextWrapper.class.getName(),"getRequestParameterMap",
                    "ELContext  : "+context);
		
        if(requestParameterMap == null)
        	requestParameterMap = new PortletRequestParameterMap(context);
        return requestParameterMap;
    }

    public Iterator getRequestParameterNames() {
    	if(log.isLoggable(Level.FINE))
    	    log.logp(Level.FINE, PortletExternalContextWrapper.class.getName(),"getRequestParameterNames",
                    "ELContext  : "+context);
		
        return context.getRequestParameterNames();
    }

    public Map getRequestParameterValuesMap() {
    	if(log.isLoggable(Level.FINE))
    	    log.logp(Level.FINE, PortletExternalContextWrapper.class.getName(),"getRequestParameterValuesMap",
                    "ELContext  : "+context);
		
        return context.getRequestParameterValuesMap();
    }
    /**
     * Takes the path first from the javax.servlet.include.path_info request attribute, then from
     * the request parameter of that name that the encoders put on portlet URLs. Context path and
     * "/portlet" prefixes are stripped, so "/ctx/portlet/a.xhtml" yields "/a.xhtml". Null comes
     * back when neither source has the path.
     */
    public String getRequestPathInfo(){
        String s = (String)getRequestMap().get("javax.servlet.include.path_info");
        if(s == null)
            s = (String)getRequestParameterMap().get("javax.servlet.include.path_info");
        if(null != s){
	            if(s.startsWith(getRequestContextPath()))
			        s = s.substring(getRequestContextPath().length());
	            if(s.startsWith(getRequestServletPath()))
			        s = s.substring(getRequestServletPath().length());
        }
        if(log.isLoggable(Level.FINE))
    	    log.logp(Level.FINE, PortletExternalContextWrapper.class.getName(),"getRequestPathInfo",
                   "requestPath"+s);
		
        return s;
    }     
    private boolean _isExpression(String s){
        if(s.indexOf("#{") != -1)
            return true;
        else
            return false;
    }

	/**
	 * Marks the URL for encodeActionURL by adding the VIEW_PARAM parameter with the value "true",
	 * unless the base URL already carries it. The caller's map is copied first and so is not
	 * modified, and the wrapped context does the actual encoding.
	 */
	public String encodeBookmarkableURL(String baseUrl, Map<String, List<String>> parameters) {
		if (log.isLoggable(Level.FINE))
			log.logp(Level.FINE, PortletExternalContextWrapper.class.getName()
					, "encodeBookmarkableURL", "ELContext  : " + context);
		if (!baseUrl.contains("com.ibm.faces.portlet.VIEW_PARAM")) {
			HashMap<String, List<String>> params = new HashMap<String, List<String>>(
					parameters);
			List<String> val = new ArrayList<String>(1);
			val.add(0, "true");
			params.put("com.ibm.faces.portlet.VIEW_PARAM", val);
			return context.encodeBookmarkableURL(baseUrl, params);
		}
		return context.encodeBookmarkableURL(baseUrl, parameters);
	}
    /**
     * Fixed servlet path used throughout this class. It is stripped from incoming URLs and path
     * info, and put before the path info to form the current view id in getPathFromURL.
     */
    public String getRequestServletPath() {
    	return "/portlet";
    }

    public URL getResource(String s) throws MalformedURLException {
    	if(log.isLoggable(Level.FINE))
    	    log.logp(Level.FINE, PortletExternalContextWrapper.class.getName(),"getResource",
                    "ELContext  : "+context);
		
        return context.getResource(s);
    }

    public InputStream getResourceAsStream(String s) {
    	if(log.isLoggable(Level.FINE))
    	    log.logp(Level.FINE, PortletExternalContextWrapper.class.getName(),"getResourceAsStream",
                    "ELContext  : "+context);
		
        return context.getResourceAsStream(s);
    }

    public Set getResourcePaths(String s) {
    	if(log.isLoggable(Level.FINE))
    	    log.logp(Level.FINE, PortletExternalContextWrapper.class.getName(),"getResourcePaths",
                    "ELContext  : "+context);
		
        return context.getResourcePaths(s);
    }

    /**
     * Like getRequest, returns the unwrapped portlet response or null.
     */
    public Object getResponse() {
    	return getPortletResponse();
    }

    public Object getSession(boolean flag) {
    	if(log.isLoggable(Level.FINE))
    	    log.logp(Level.FINE, PortletExternalContextWrapper.class.getName(),"getSession",
                    "ELContext  : "+context);
		
        return context.getSession(flag);
    }

    /**
     * A request with no existing portlet session and no user principal gets the cached
     * wrapper-held map if one exists. Failing that, a new one is created and cached when the
     * CREATE_SESSION_FOR_ANONYMOUS_USER init parameter is "false" in any case. In every other case
     * the wrapped context's session map is used.
     */
    public Map getSessionMap()
    {    	
    	if(log.isLoggable(Level.FINE))
    	    log.logp(Level.FINE, PortletExternalContextWrapper.class.getName(),"getSessionMap",
                    "ELContext  : "+context);
		
    	PortletRequest req =getPortletRequest();
    	// Passing false asks the portlet API to report an existing session without creating one
    	// just for this test.
    	if(req.getPortletSession(false) == null && req.getUserPrincipal() == null){
        	if (anoymousSessionMap != null) {
        		return anoymousSessionMap;
        	}
        	
            String initParam = getInitParameter("com.ibm.faces.portlet.CREATE_SESSION_FOR_ANONYMOUS_USER");
            
            if (initParam != null && initParam.toLowerCase().equals("false")) {
            	anoymousSessionMap = new HashMap();
            	return anoymousSessionMap;
            }
        }
        return context.getSessionMap();
    }

    public Principal getUserPrincipal() {
    	if(log.isLoggable(Level.FINE))
    	    log.logp(Level.FINE, PortletExternalContextWrapper.class.getName(),"getUserPrincipal",
                    "ELContext  : "+context);
		
        return context.getUserPrincipal();
    }

    public boolean isUserInRole(String s) {
    	if(log.isLoggable(Level.FINE))
    	    log.logp(Level.FINE, PortletExternalContextWrapper.class.getName(),"isUserInRole",
                    "ELContext  : "+context);
		
        return context.isUserInRole(s);
    }

    public void log(String s) {
        context.log(s);
    }

    public void log(String s, Throwable throwable) {
        context.log(s, throwable);
    }

    public void redirect(String s)
        throws IOException
    {
    	if(log.isLoggable(Level.FINE))
    	    log.logp(Level.FINE, PortletExternalContextWrapper.class.getName(),"redirect",
                    "ELContext  : "+context);
		
        context.redirect(s);
    }

    /**
     * Collects letters up to the first ':' and returns them as the scheme. Any non-letter before
     * the colon, or no colon at all, gives null. "mailto:a" gives "mailto", while "/x:y" and
     * "ftp2:z" give null.
     */
    public String getURLProtocol(String url) {
        StringBuffer protocol = new StringBuffer();
        char[] chars = url.toCharArray();
        int length = chars.length;
        for (int i=0; i<length; i++) {
            if (chars[i] == ':')
                return protocol.toString();
            else if (Character.isLetter(chars[i]))
                protocol.append(chars[i]);
            else
                return null;
        }

        return null;
    }
    
    /**
     * Built from the portlet request and response present at the first call, and reused after
     * that.
     */
    public Map getRenderParameterMap()
	{    	
        if(renderParameterMap == null)
        	renderParameterMap = new PortletRenderParameterMap(getPortletRequest(),getPortletResponse());
        return renderParameterMap;
	}
    
    public Map getConfigParameterMap(){
    	if(configParameterMap == null)
        	configParameterMap = new PortletConfigParameterMap(this.portletConfig);
        return configParameterMap;
    }

    /**
     * Wraps the preferences of the portlet request current at the first call. Later calls reuse
     * that map.
     */
    public Map getPortletPreferencesMap()
    {
    	if(portletPreferencesMap == null)
        	portletPreferencesMap = new PortletPreferencesMap(this.getPortletRequest().getPreferences());
        return portletPreferencesMap;
    } 
   
	/**
	 * Delegates to the wrapped context, and gives null when there is none.
	 */
	public ClientWindow getClientWindow() {
        if (context == null)
        {
            return null;
        }
        
        return context.getClientWindow();
    }
	
	/**
	 * Keeps the window in _clientWindow and forwards it to the wrapped context when there is one.
	 */
	public void setClientWindow(ClientWindow cw)
    {
	  _clientWindow = cw;
      if (context != null)
      {
    	  context.setClientWindow(cw);
      }      
     
    }

}
