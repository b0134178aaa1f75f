/*
 * Portlet filter for the action, event, render and resource phases that lets the rest of the chain
 * run and then releases the current FacesContext. Each doFilter wraps the chain call in
 * try/finally, so postResponseAction runs whether the chain returns or throws, and any thrown
 * exception still propagates. The filter keeps no state of its own, and init and destroy do
 * nothing.
 */
package com.ibm.faces20.portlet.handlers;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.faces.context.FacesContext;
import javax.portlet.ActionRequest;
import javax.portlet.ActionResponse;
import javax.portlet.EventRequest;
import javax.portlet.EventResponse;
import javax.portlet.PortletException;
import javax.portlet.RenderRequest;
import javax.portlet.RenderResponse;
import javax.portlet.ResourceRequest;
import javax.portlet.ResourceResponse;
import javax.portlet.filter.ActionFilter;
import javax.portlet.filter.EventFilter;
import javax.portlet.filter.FilterChain;
import javax.portlet.filter.FilterConfig;
import javax.portlet.filter.RenderFilter;
import javax.portlet.filter.ResourceFilter;

public class DataHandlerFilter implements  ActionFilter, EventFilter, ResourceFilter, RenderFilter{

	private static final Logger log =  Logger.getLogger(DataHandlerFilter.class.getName());	
	
	
	public void destroy() {
		
	}

	public void init(FilterConfig config) throws PortletException {

	}

	/**
	 * The chain runs first, so the context is released only after the portlet has finished the
	 * phase, also when the chain throws.
	 */
	public void doFilter(ActionRequest actionRequest, ActionResponse actionResponse, FilterChain filterChain) throws IOException, PortletException {

		try {
			filterChain.doFilter(actionRequest, actionResponse);
		} finally {
			if(log.isLoggable(Level.FINE))
	     	     log.logp(Level.FINE, DataHandlerFilter.class.getName(), "doFilter", "action request : "+ actionRequest +
	     			", action response : " + actionResponse + " calling postResponseAction");
		
			postResponseAction();
		}
				
	}

	/**
	 * Same order as the action filter: the chain runs first, then the context is released in
	 * finally.
	 */
	public void doFilter(EventRequest eventRequest, EventResponse eventResponse, FilterChain filterChain) throws IOException, PortletException {

		try {
			filterChain.doFilter(eventRequest, eventResponse);
		} finally {
			if(log.isLoggable(Level.FINE))
	     	     log.logp(Level.FINE, DataHandlerFilter.class.getName(), "doFilter", "event request : " + eventRequest + 
	     			", event response : " + eventResponse	+ " calling postResponseAction");
		
			postResponseAction();
		}
				
		
	}

	/**
	 * The render phase follows the same pattern, so a context created while rendering is released
	 * before the filter returns.
	 */
	public void doFilter(RenderRequest renderRequest, RenderResponse renderResponse, FilterChain filterChain) throws IOException, PortletException {

		try {
			filterChain.doFilter(renderRequest, renderResponse);
		} finally {
			if(log.isLoggable(Level.FINE))
	     	     log.logp(Level.FINE, DataHandlerFilter.class.getName(), "doFilter", "render request : " + renderRequest + 
	     			", render response : " + renderResponse + " calling postResponseAction");
		
			postResponseAction();
		}
						
	}

	/**
	 * Resource serving uses the same chain-then-release order.
	 */
	public void doFilter(ResourceRequest resourceRequest,
			ResourceResponse resourceResponse, FilterChain filterChain)
			throws IOException, PortletException {

		try {
			filterChain.doFilter(resourceRequest, resourceResponse);
		} finally {
			if(log.isLoggable(Level.FINE))
	     	     log.logp(Level.FINE, DataHandlerFilter.class.getName(), "doFilter", "resource request : " + resourceRequest + 
	     			", resource response : " + resourceResponse + " calling postResponseAction");
		
			postResponseAction();
		}
			
		
		
	}

	/**
	 * Looks up the FacesContext bound to the current thread; when none is set, for example if the
	 * chain never created one, nothing is released. It is public, so it can also be called outside
	 * the filter methods.
	 */
	public void postResponseAction(){
		
		FacesContext context = FacesContext.getCurrentInstance();
		if(log.isLoggable(Level.FINE))
     	     log.logp(Level.FINE, DataHandlerFilter.class.getName(), "postResponseAction", "context : " + context);
		
		if(context != null){
			if(log.isLoggable(Level.FINE))
     	     log.logp(Level.FINE, DataHandlerFilter.class.getName(), "postResponseAction", "context is not null, calling release " );
			// release ends the context for this request, so code that runs after the filter should
			// not expect FacesContext.getCurrentInstance() to return this context.
			context.release();
		}									
	}	
	
}
