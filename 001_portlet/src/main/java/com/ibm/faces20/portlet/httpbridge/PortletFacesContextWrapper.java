/*
 * Presents a JSF FacesContext to the faces runtime inside a portlet. Every call is forwarded to
 * the wrapped context, except getExternalContext, which returns a PortletExternalContextWrapper
 * built once from the wrapped context's external context and the portlet config. Registered
 * IDataObserver instances are kept in attach order. They are all updated on release unless the
 * response was already marked complete, and only then is the wrapped context released.
 * setCurrentInstance must be called for FacesContext.getCurrentInstance() on this thread to return
 * the wrapper rather than the wrapped context.
 */
package com.ibm.faces20.portlet.httpbridge;

import com.ibm.faces20.portlet.handlers.IDataObserver;
import com.ibm.faces20.portlet.handlers.IDataObserverAttacher;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.faces.application.Application;
import javax.faces.application.FacesMessage;
import javax.faces.component.UIViewRoot;
import javax.faces.context.ExternalContext;
import javax.faces.context.FacesContext;
import javax.faces.context.ResponseStream;
import javax.faces.context.ResponseWriter;
import javax.faces.render.RenderKit;
import javax.portlet.PortletConfig;

public class PortletFacesContextWrapper extends FacesContext implements IDataObserverAttacher {

	/**
	 * Delegate for every call except getExternalContext; it is set to null by release, so any
	 * forwarding method called after release throws NullPointerException.
	 */
	private FacesContext context = null;
	private ExternalContext extContext = null;
	/**
	 * Instance-owned and never cleared, so an observer stays attached, and attaching the same
	 * observer twice makes it update twice per release.
	 */
	private List<IDataObserver> observers = new ArrayList<IDataObserver>();
	private static final Logger log = Logger.getLogger(PortletFacesContextWrapper.class.getName());
	
	/**
	 * The external context wrapper is created eagerly here, so every getExternalContext call on
	 * this instance returns the same object until release.
	 */
	public PortletFacesContextWrapper(FacesContext facesContext, PortletConfig config) {
		if (log.isLoggable(Level.FINE)) {
			// Each FINE log in this class is guarded by isLoggable, so the message string
			// concatenation runs only when FINE logging is enabled.
			log.logp(Level.FINE, PortletFacesContextWrapper.class.getName(), "PortletFacesContextWrapper", "config "+config);
		}
		context = facesContext;
		extContext = new PortletExternalContextWrapper(facesContext.getExternalContext(), config);
		if (log.isLoggable(Level.FINE)) {
			log.logp(Level.FINE, PortletFacesContextWrapper.class.getName(), "PortletFacesContextWrapper", "context "+context);
			log.logp(Level.FINE, PortletFacesContextWrapper.class.getName(), "PortletFacesContextWrapper", "extContext "+extContext);
		}
	}
	
	/**
	 * Registers this wrapper, not the wrapped context, as the thread's current instance. Code
	 * calling FacesContext.getCurrentInstance() after this call therefore sees the portlet
	 * external context.
	 */
	public void setCurrentInstance() {
		FacesContext.setCurrentInstance(this);
	}
	
	public Application getApplication() {
		if (log.isLoggable(Level.FINE)) {
			log.logp(Level.FINE, PortletFacesContextWrapper.class.getName(), "getApplication", "context : "+context);
		}
		return context.getApplication();
	}

	public Iterator getClientIdsWithMessages() {
		if (log.isLoggable(Level.FINE)) {
			log.logp(Level.FINE, PortletFacesContextWrapper.class.getName(), "getClientIdsWithMessages", "context : "+context);
		}
		return context.getClientIdsWithMessages();
	}

	public ExternalContext getExternalContext() {
		if (log.isLoggable(Level.FINE)) {
			log.logp(Level.FINE, PortletFacesContextWrapper.class.getName(), "getExternalContext", "context : "+context);
		}
		// The only getter that does not reach the wrapped context; it returns the portlet-aware
		// wrapper built in the constructor.
		return extContext;
	}

	public FacesMessage.Severity getMaximumSeverity() {
		if (log.isLoggable(Level.FINE)) {
			log.logp(Level.FINE, PortletFacesContextWrapper.class.getName(), "getMaximumSeverity", "context : "+context);
		}
		return context.getMaximumSeverity();
	}

	public Iterator getMessages() {
		if (log.isLoggable(Level.FINE)) {
			log.logp(Level.FINE, PortletFacesContextWrapper.class.getName(), "getMessages", "context : "+context);
		}
		return context.getMessages();
	}

	public Iterator getMessages(String clientId) {
		if (log.isLoggable(Level.FINE)) {
			log.logp(Level.FINE, PortletFacesContextWrapper.class.getName(), "getMessages", "context : "+context);
		}
		return context.getMessages(clientId);
	}

	public RenderKit getRenderKit() {
		if (log.isLoggable(Level.FINE)) {
			log.logp(Level.FINE, PortletFacesContextWrapper.class.getName(), "getRenderKit", "context : "+context);
		}
		return context.getRenderKit();
	}

	public boolean getRenderResponse() {
		if (log.isLoggable(Level.FINE)) {
			log.logp(Level.FINE, PortletFacesContextWrapper.class.getName(), "getRenderResponse", "context : "+context);
		}
		return context.getRenderResponse();
	}

	public boolean getResponseComplete() {
		if (log.isLoggable(Level.FINE)) {
			log.logp(Level.FINE, PortletFacesContextWrapper.class.getName(), "getResponseComplete", "context : "+context);
		}
		return context.getResponseComplete();
	}

	public ResponseStream getResponseStream() {
		if (log.isLoggable(Level.FINE)) {
			log.logp(Level.FINE, PortletFacesContextWrapper.class.getName(), "getResponseStream", "context : "+context);
		}
		return context.getResponseStream();
	}

	public void setResponseStream(ResponseStream responseStream) {
		if (log.isLoggable(Level.FINE)) {
			log.logp(Level.FINE, PortletFacesContextWrapper.class.getName(), "setResponseStream", "context : "+context);
		}
		context.setResponseStream(responseStream);
	}

	public ResponseWriter getResponseWriter() {
		if (log.isLoggable(Level.FINE)) {
			log.logp(Level.FINE, PortletFacesContextWrapper.class.getName(), "getResponseWriter", "context : "+context);
		}
		return context.getResponseWriter();
	}

	public void setResponseWriter(ResponseWriter responseWriter) {
		if (log.isLoggable(Level.FINE)) {
			log.logp(Level.FINE, PortletFacesContextWrapper.class.getName(), "setResponseWriter", "context : "+context);
		}
		context.setResponseWriter(responseWriter);
	}

	public UIViewRoot getViewRoot() {
		if (log.isLoggable(Level.FINE)) {
			log.logp(Level.FINE, PortletFacesContextWrapper.class.getName(), "getViewRoot", "context : "+context);
		}
		return context.getViewRoot();
	}

	/**
	 * The root is stored on the wrapped context, so getViewRoot on either the wrapper or the
	 * wrapped context returns it.
	 */
	public void setViewRoot(UIViewRoot root) {
		if (log.isLoggable(Level.FINE)) {
			log.logp(Level.FINE, PortletFacesContextWrapper.class.getName(), "setViewRoot", "context : "+context);
		}
		context.setViewRoot(root);
	}

	public void addMessage(String clientId, FacesMessage message) {
		if (log.isLoggable(Level.FINE)) {
			log.logp(Level.FINE, PortletFacesContextWrapper.class.getName(), "addMessage", "context : "+context);
		}
		context.addMessage(clientId, message);
	}

	/**
	 * Order matters: observers run before context.release(), while the wrapped context and
	 * external context are still usable. When responseComplete() was called earlier in the
	 * request, the observer updates are skipped.
	 */
	public void release() {
		if (log.isLoggable(Level.FINE)) {
			log.logp(Level.FINE, PortletFacesContextWrapper.class.getName(), "release", "context : "+context);
		}
		if (!context.getResponseComplete())
		{
		    if (log.isLoggable(Level.FINE)) {
                log.logp(Level.FINE, PortletFacesContextWrapper.class.getName(),
                "release", "notifying observers to update the data, observers - ", this.observers);
            }
		    this.notifyObserver();
		}
		context.release();
		// Dropping both references makes this instance unusable after release; a new wrapper is
		// needed for the next request.
		context = null;
		extContext = null;
	}

    public void attach(IDataObserver observer) {
        if (log.isLoggable(Level.FINE)) {
            log.logp(Level.FINE, PortletFacesContextWrapper.class.getName(), "attach", "context : "+context+", observer : "+observer);
        }
        // Observers are appended and later updated in this same order.
        this.observers .add(observer);

    }
    
    public void notifyObserver() {
        if (log.isLoggable(Level.FINE)) {
            log.logp(Level.FINE, PortletFacesContextWrapper.class.getName(), "notifyObserver", "context : "+context);
        }
        // Updates run on the calling thread in attach order. An exception from one update
        // propagates, so later observers are not updated, and when called from release the wrapped
        // context is not released either.
        for (IDataObserver observer : this.observers){
            if (log.isLoggable(Level.FINE)) {
                log.logp(Level.FINE, PortletFacesContextWrapper.class.getName(),
                    "notifyObserver", "calling update on observer : ", observer);
            }
            observer.update();
            if (log.isLoggable(Level.FINE)) {
                log.logp(Level.FINE, PortletFacesContextWrapper.class.getName(),
                "notifyObserver", "Data updated successfully through observer : ", observer);
            }
        }
        
    }

	public void renderResponse() {
		if (log.isLoggable(Level.FINE)) {
			log.logp(Level.FINE, PortletFacesContextWrapper.class.getName(), "renderResponse", "context : "+context);
		}
		context.renderResponse();
	}

	public void responseComplete() {
		if (log.isLoggable(Level.FINE)) {
			log.logp(Level.FINE, PortletFacesContextWrapper.class.getName(), "responseComplete", "context : "+context);
		}
		context.responseComplete();
	}

}
