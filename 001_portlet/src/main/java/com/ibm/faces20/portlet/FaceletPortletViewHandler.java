/*
 * Decorates another ViewHandler so that every view it creates comes back as a UIPortletViewRoot,
 * and passes URL, locale and restore work on to that delegate. createView asks the delegate for a
 * root and copies it into a portlet root. restoreView asks the delegate first and falls back to
 * createView when nothing was restored. Unless an init parameter turns it off, it then resets the
 * view's locale from calculateLocale. That switch is read once per handler instance and kept in
 * updateLocale.
 */
package com.ibm.faces20.portlet;

import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.faces.application.ViewHandler;
import javax.faces.application.ViewHandlerWrapper;
import javax.faces.component.UIViewRoot;
import javax.faces.context.FacesContext;

public class FaceletPortletViewHandler extends ViewHandlerWrapper {
    
	/**
	 * The handler being decorated; it is set once in the constructor and used for every delegated
	 * call.
	 */
	private ViewHandler oldViewHandler;
	/**
	 * Null until the first restoreView, which fills it from the init parameter; later calls reuse
	 * the cached value, so a changed parameter is not seen by this instance.
	 */
	private Boolean updateLocale = null;

	private static final Logger log = 
		Logger.getLogger(FaceletPortletViewHandler.class.getName());
	
	public FaceletPortletViewHandler(ViewHandler viewHandler) {
		
		if(log.isLoggable(Level.FINE))
			log.logp(Level.FINE, FaceletPortletViewHandler.class.getName(), 
					"PortletViewHandlerImpl", "ViewHandler is : " + viewHandler);
		
		this.oldViewHandler = viewHandler;

		if(log.isLoggable(Level.FINE))
			log.logp(Level.FINE, FaceletPortletViewHandler.class.getName(), 
					"PortletViewHandlerImpl", "oldViewHandler is now set to : " + 
					viewHandler);
	}

	
	public ViewHandler getWrapped() {
		
		return this.oldViewHandler;
	}

	public UIViewRoot createView(FacesContext context, String viewId) {
		
    	if(log.isLoggable(Level.FINE))
	    	     log.logp(Level.FINE, FaceletPortletViewHandler.class.getName(), 
	    	 "createView", "context : " + context + ", view id : " + viewId);

    	
		// The delegate builds the root first so that the portlet root can copy its view id, locale
		// and render kit id.
		UIViewRoot viewRoot = oldViewHandler.createView(context, viewId);
		
		UIPortletViewRoot newViewRoot = new UIPortletViewRoot(viewRoot);
		
    	if(log.isLoggable(Level.FINE))
	    	     log.logp(Level.FINE, FaceletPortletViewHandler.class.getName(), 
	    	 "createView", "newViewRoot : " + newViewRoot);		
		
		return newViewRoot; 
	}

    
    public String getActionURL(FacesContext context, String viewId) { 
	 return this.oldViewHandler.getActionURL( context, viewId);		
	}
    
    
    public String getResourceURL(FacesContext context, String path) { 
   	 return this.oldViewHandler.getResourceURL(context, path);		
   	}

    public Locale calculateLocale(FacesContext context) {
    	return oldViewHandler.calculateLocale(context);
    }
	
    
	public UIViewRoot restoreView(FacesContext context, String viewId) {
	    UIViewRoot view;
	    
	    if(log.isLoggable(Level.FINE))
	    	     log.logp(Level.FINE, FaceletPortletViewHandler.class.getName(), 
	    	 "restoreView", "context : " + context + ", viewId : " + viewId);
	    
	    if (updateLocale == null)
	    {   
	        // Defaults to true when the init parameter is absent; any value
	        // other than "true" turns the locale update off.
	        String update_locale =  context.getExternalContext()
	                .getInitParameter("com.ibm.faces.portlet.UPDATE_LOCALE" );
	       updateLocale = new Boolean ( ( update_locale == null || 
	               update_locale.equals("true") ) );
	       
		    if(log.isLoggable(Level.FINE))
		    	     log.logp(Level.FINE, FaceletPortletViewHandler.class.getName(), 
		    	 "restoreView", "updateLocale : "+ updateLocale);
	    }
	    // restore the view
	    view = oldViewHandler.restoreView(context, viewId);
	    // Falling back to this class's own createView means a freshly built view is also a
	    // UIPortletViewRoot.
	    if (view == null) {  // if no view, we create. 
	        view = createView(context, viewId);  
	    }
	    
	    if(log.isLoggable(Level.FINE))
	 	     log.logp(Level.FINE, FaceletPortletViewHandler.class.getName(), 
	 	 "restoreView", "UIViewRoot is : " + view);
	    
	    if (view != null && updateLocale.booleanValue())
	    {
	        // calculateLocale delegates to the wrapped handler, so the locale follows that
	        // handler's rules for the current request.
	        Locale locale = calculateLocale(context);
	        view.setLocale(locale);
	        if(log.isLoggable(Level.FINE))
		 	     log.logp(Level.FINE, FaceletPortletViewHandler.class.getName(), 
		 	 "restoreView", "UIViewRoot locale is set to "+ locale.getDisplayName());
	    }
	    return view;
	}

	
}
