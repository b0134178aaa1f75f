/*
 * Turns a JSF view into portlet-storable state and back. saveViewState records the component tree
 * shape in a ViewStructure, pairs it with the root's processSaveState result and hands both to
 * encodeAndPlaceObject; a transient view also gets its view id and render kit id stored
 * separately. restoreViewState reads that pair from the session map when one is given, otherwise
 * decodes it from a request parameter. It rebuilds the tree, sets it on the context and reapplies
 * the saved state. Both paths pass the root through checkAndSetNewViewId, which rewrites
 * servlet-mapped view ids into ".xhtml" ids.
 */
package com.ibm.faces20.portlet.handlers.jsf;

import com.ibm.faces20.portlet.handlers.AbstractDataHandler;
import com.ibm.faces20.portlet.httpbridge.EventRequestWrapper;
import com.ibm.faces20.portlet.httpbridge.RenderRequestWrapper;
import com.ibm.faces20.portlet.util.Decoder;
import com.ibm.faces20.portlet.util.FacesServletMappingUtil;
import com.ibm.faces20.portlet.util.ViewStructure;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.faces.component.UIViewRoot;
import javax.faces.context.FacesContext;
import javax.portlet.EventRequest;
import javax.portlet.RenderRequest;

public class ViewStateHandler extends AbstractDataHandler {

    private static final Logger log = Logger.getLogger(ViewStateHandler.class.getName());
    
	public static void saveViewState(FacesContext context, Map sessionMap) {
		UIViewRoot viewRoot = context.getViewRoot();
		// The id is rewritten before the structure is captured, so the saved ViewStructure already
		// carries the ".xhtml" id.
		checkAndSetNewViewId(viewRoot);
		ViewStructure viewStructure = new ViewStructure(viewRoot);
		//clear the initial state so that processSaveState() saves more than the initial state
		 if (context != null && (context.isValidationFailed() || context.isPostback()) ){
			 viewStructure.ensureClearInitialState(viewRoot);
		 } 
		 
		// The structure must be built before processSaveState: restore recreates components from
		// it first and then applies the state array to that tree.
		viewStructure.buildStructure(context, viewRoot, viewStructure);
		Object jsfState = viewRoot.processSaveState(context);
		Object object[] = new Object[2];
		object[0] = viewStructure;
		object[1] = jsfState;
		
		// For a transient root the standard processSaveState yields null, so object[1] is null.
		// The id and render kit then travel under a separate key, and restoreViewState uses that
		// null to choose setViewInfoForTransientView.
		if (viewRoot.isTransient()) {
			Object viewInfo[] = new Object[2];
			viewInfo[0] = viewRoot.getViewId();
			viewInfo[1] = viewRoot.getRenderKitId();
			//place the view info so that restoreViewState can reset the transient view
			encodeAndPlaceObject(context, "com.ibm.faces.VIEW_INFO", viewInfo, sessionMap);
		}
		encodeAndPlaceObject(context, "com.ibm.faces.VIEW_STATE", object, sessionMap);
		
	}

	/**
	 * Returns null when no stored state is found or when rebuilding throws. A null result also
	 * passes through checkAndSetNewViewId unchanged, so callers must handle it.
	 */
	public static UIViewRoot restoreViewState(FacesContext context, Map sessionMap, ConcurrentHashMap<String, Class> classmap) {
		UIViewRoot viewRoot = null;
		Object object[] = null;
		String state = null;
		if(sessionMap != null) {
			object = (Object[]) sessionMap.get("com.ibm.faces.VIEW_STATE");
		} else {
			// Without a session map, the state is read from the VIEW_STATE request parameter. An
			// EventRequestWrapper request is read as an event request, and any other request is
			// cast as a render request wrapper.
			if (context.getExternalContext().getRequest() instanceof EventRequestWrapper) {
				EventRequest wRequest = (EventRequestWrapper) (context.getExternalContext()).getRequest();
				state = wRequest.getParameter("com.ibm.faces.VIEW_STATE");
				object = (Object[])Decoder.decodeObject(state);

			} else {
				RenderRequest rrequest = (RenderRequestWrapper) (context.getExternalContext()).getRequest();
				state = rrequest.getParameter("com.ibm.faces.VIEW_STATE");
				object = (Object[])Decoder.decodeObject(state);

			}
		}
		if(object != null) {
			try {
			ViewStructure viewStructure = (ViewStructure) object[0];
			viewRoot = (UIViewRoot)viewStructure.createComponent(classmap);
			// The new root goes on the context before restoreStructure and processRestoreState
			// run, so code in those steps that reads the context's view root sees this tree.
			context.setViewRoot(viewRoot);

			//rebuild the component tree under the view root
			viewStructure.restoreStructure(viewStructure, viewRoot, classmap);
			if(object[1] != null) {
				viewRoot.processRestoreState(context, object[1]);	
			} else {
				setViewInfoForTransientView(context, sessionMap, viewRoot);
			}
			
			}
			catch (Throwable thr) {
				if(log.isLoggable(Level.SEVERE) && thr != null) {
					log.logp(Level.SEVERE,ViewStateHandler.class.getName(),"restoreViewState", "viewStructure didn't recreate ", thr.toString());
					
				}
				if(thr!= null) {
					thr.printStackTrace();
				}
			}
		}
		
		if(log.isLoggable(Level.FINE)){
			log.logp(Level.FINE,ViewStateHandler.class.getName(),"restoreViewState", "viewRoot "+viewRoot);
		}
		 
        // Applied after restoration too, so a stored id like "/home.jsf" comes back as
        // "/home.xhtml".
        checkAndSetNewViewId(viewRoot);
		return viewRoot;
	}

	//Resets view id, render kit id and the transient flag for a transient view, whose state was not saved
	private static void setViewInfoForTransientView(FacesContext context, Map sessionMap, UIViewRoot viewRoot) {
		Object viewInfo[] = null;
		String viewInfoAsString = null;
		if(sessionMap != null) {
			viewInfo = (Object[]) sessionMap.get("com.ibm.faces.VIEW_INFO");
		} else {
			if (context.getExternalContext().getRequest() instanceof EventRequestWrapper) {
				EventRequest wRequest = (EventRequestWrapper) (context.getExternalContext()).getRequest();
				viewInfoAsString = wRequest.getParameter("com.ibm.faces.VIEW_INFO");
				viewInfo = (Object[]) Decoder.decodeObject(viewInfoAsString);

			} else {
				RenderRequest rrequest = (RenderRequestWrapper) (context.getExternalContext()).getRequest();
				viewInfoAsString = rrequest.getParameter("com.ibm.faces.VIEW_INFO");
				viewInfo = (Object[]) Decoder.decodeObject(viewInfoAsString);

			}
		}
		// With no stored view info the root keeps the id from the rebuilt structure and is not
		// marked transient.
		if(viewInfo != null) {
			viewRoot.setViewId((String) viewInfo[0]);
			viewRoot.setRenderKitId((String) viewInfo[1]);
			viewRoot.setTransient(true);
		}
	}
	
	/**
	 * Cuts at the first dot, not the last, then appends ".xhtml": "/home.jsf" gives "/home.xhtml",
	 * "/home" gives "/home.xhtml", and "/a.b/c.jsf" gives "/a.xhtml".
	 */
	private static String getNewViewId (String viewId){
        String newViewId = viewId;
        if (viewId.indexOf(".") != -1){
          int index = viewId.indexOf(".");
          newViewId = viewId.substring(0, index);
        } 
        newViewId = newViewId + ".xhtml";
        return newViewId;
    }
    
    /**
     * The first mapping that matches rewrites the id and ends the loop, so mapping order decides
     * the result. With no mapping list, only ids ending in ".jsf" or ".faces" are rewritten.
     */
    private static void checkAndSetNewViewId(UIViewRoot viewRoot) {
        if (viewRoot != null && viewRoot.getViewId() != null) {
        	List mappings = FacesServletMappingUtil.getMapping();
        	if (mappings != null) {
	            for (int i = 0; i < mappings.size(); i++) {
	                String mapping = mappings.get(i).toString();
	                String viewId = viewRoot.getViewId();
	                int index = viewId.indexOf(".");
	                String newViewId = null;
	                String tempViewId;
	                
	                if (index == -1){
	                    if (mapping.lastIndexOf("*") > 0){
	                      mapping = mapping.substring(0, mapping.lastIndexOf("*"));
	                      if (viewId.contains(mapping)){
	                          newViewId = viewId.replace(mapping, "/");
	                          newViewId = getNewViewId(newViewId);
	                          viewRoot.setViewId(newViewId);
	                          return;
	                      }
	                    }                   
	                } else {
	                    tempViewId = viewId;
	                    if (tempViewId.lastIndexOf(".") != -1){
	                        // Extension mapping case: the text after the last dot is compared
	                        // against the mapping. For example, "/home.jsf" gives "jsf", which
	                        // "*.jsf" contains, so the id becomes "/home.xhtml". The check is a
	                        // plain substring test, so any mapping containing those letters
	                        // matches.
	                        tempViewId = tempViewId.substring(tempViewId.lastIndexOf(".")+1);
	                        if (mapping.contains(tempViewId)){
	                            newViewId = viewId.substring(0,index);
	                            newViewId = getNewViewId(newViewId);
	                            viewRoot.setViewId(newViewId);
	                            return;
	                        }
	                    }
	                }        
	            }
        	} else {
        		//set viewID to .xhtml file 
        		if (viewRoot.getViewId().endsWith(".jsf") || viewRoot.getViewId().endsWith(".faces")) {
        			String newViewId = getNewViewId(viewRoot.getViewId()); 
        			viewRoot.setViewId(newViewId);
        		}
        	
        	}
        }
    }

}
