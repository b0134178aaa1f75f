/*
 * Wraps a FacesContext for portlet requests, forwarding most calls to the wrapped context and
 * returning a PortletExternalContextWrapper from getExternalContext. It also supplies the partial
 * view context and EL context, each built lazily on first use and cached for the instance's
 * lifetime. isPostback answers true for every request. So when this wrapper is the context handed
 * to ViewStateHandler.saveViewState, the initial-state clearing step always runs.
 */
package com.ibm.faces20.portlet.httpbridge;

import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.el.ELContext;
import javax.el.ELContextEvent;
import javax.el.ELContextListener;
import javax.faces.FactoryFinder;
import javax.faces.application.Application;
import javax.faces.application.FacesMessage;
import javax.faces.component.UIViewRoot;
import javax.faces.context.ExternalContext;
import javax.faces.context.FacesContext;
import javax.faces.context.PartialViewContext;
import javax.faces.context.PartialViewContextFactory;
import javax.faces.context.ResponseStream;
import javax.faces.context.ResponseWriter;
import javax.faces.render.RenderKit;
import javax.portlet.PortletConfig;

public class PortletFacesContextWrapper_JSF12 extends FacesContext {

	private FacesContext context = null;
	private ExternalContext extContext = null;
    private ELContext elContext = null;
    /**
     * Stored from the constructor; no method in this class reads it.
     */
    private PortletConfig portletConfig = null;
    private PartialViewContext partialContext = null;
	private static final Logger log = Logger.getLogger(PortletFacesContextWrapper_JSF12.class.getName());
	
	public PortletFacesContextWrapper_JSF12(FacesContext facesContext, PortletConfig config) {
		if (log.isLoggable(Level.FINE)) {
			log.logp(Level.FINE, PortletFacesContextWrapper_JSF12.class.getName(), "PortletFacesContextWrapper_JSF12", "config "+config);
		}
		context = facesContext;
		extContext = new PortletExternalContextWrapper(facesContext.getExternalContext(), config);
        portletConfig = config;
		if (log.isLoggable(Level.FINE)) {
			log.logp(Level.FINE, PortletFacesContextWrapper_JSF12.class.getName(), "PortletFacesContextWrapper_JSF12", "context "+context);
			log.logp(Level.FINE, PortletFacesContextWrapper_JSF12.class.getName(), "PortletFacesContextWrapper_JSF12", "extContext "+extContext);
		}
	}
	
	public void setCurrentInstance() {
		FacesContext.setCurrentInstance(this);
	}
	
	public Application getApplication() {
		return context.getApplication();
	}

	public Iterator getClientIdsWithMessages() {
		return context.getClientIdsWithMessages();
	}

	public ExternalContext getExternalContext() {
		return extContext;
	}

	public FacesMessage.Severity getMaximumSeverity() {
		return context.getMaximumSeverity();
	}

    /* (non-Javadoc)
     * @see javax.faces.context.FacesContext#getPartialViewContext()
     */
    public PartialViewContext getPartialViewContext() {
        //create the partial view context once through the factory and cache it
        if (partialContext == null) {
            // Creation goes through the JSF factory with this wrapper as argument, so the partial
            // view context is tied to the wrapper, not to the wrapped context.
            PartialViewContextFactory pcFactory = (PartialViewContextFactory)FactoryFinder.getFactory(FactoryFinder.PARTIAL_VIEW_CONTEXT_FACTORY);
            partialContext = pcFactory.getPartialViewContext(this);
        }
        return partialContext;
    }

    public Iterator getMessages() {
		return context.getMessages();
	}

	public Iterator getMessages(String clientId) {
		return context.getMessages(clientId);
	}

	public RenderKit getRenderKit() {
		return context.getRenderKit();
	}

	public boolean getRenderResponse() {
		return context.getRenderResponse();
	}

	public boolean getResponseComplete() {
		return context.getResponseComplete();
	}

	public ResponseStream getResponseStream() {
		return context.getResponseStream();
	}

	public void setResponseStream(ResponseStream responseStream) {
		context.setResponseStream(responseStream);
	}

	public ResponseWriter getResponseWriter() {
		return context.getResponseWriter();
	}

	public void setResponseWriter(ResponseWriter responseWriter) {
		context.setResponseWriter(responseWriter);
	}

	public UIViewRoot getViewRoot() {
		return context.getViewRoot();
	}

	public void setViewRoot(UIViewRoot root) {
		context.setViewRoot(root);
	}

	public void addMessage(String clientId, FacesMessage message) {
		context.addMessage(clientId, message);
	}

	/**
	 * Only the delegate and external context are dropped; the cached partial and EL contexts stay
	 * referenced by this instance.
	 */
	public void release() {
		context.release();
		context = null;
		extContext = null;
	}

    public void renderResponse() {
		context.renderResponse();
	}

    public void responseComplete() {
		context.responseComplete();
	}
    
    public boolean isPostback() {
        //every request is treated as a postback
        if (log.isLoggable(Level.FINE)) {
            log.logp(Level.FINE, PortletFacesContextWrapper.class.getName(), "isPostback", "context : "+context);
        }
        // The wrapped context's answer is never consulted.
        return true; 
    }

    public ELContext getELContext() {
        if( elContext == null ) {
            Application app = this.getApplication();
            elContext = new PortletELContextWrapper(app.getELResolver());
            // The FacesContext key is bound to whatever is current on the thread at first call,
            // which is this wrapper only if setCurrentInstance ran beforehand.
            elContext.putContext( FacesContext.class, FacesContext.getCurrentInstance() );
            UIViewRoot vr = this.getViewRoot();
            // The locale is copied once, at creation; a view root set or changed later does not
            // update the cached EL context's locale.
            if( null != vr ) {
                elContext.setLocale(vr.getLocale());                
            }

            // call the ELContextListeners...
            ELContextListener listeners[] = app.getELContextListeners();
            // Listeners are notified only when the context is first created, never on later calls
            // that return the cached instance.
            if( 0 < listeners.length ) {
                ELContextEvent event = new ELContextEvent(elContext);
                for( ELContextListener listener : listeners ) {
                    listener.contextCreated(event);
                }
            }
        }
        return elContext;
    }                                               
   
    public List<FacesMessage> getMessageList() {
        return context.getMessageList();
    }                                               

}
