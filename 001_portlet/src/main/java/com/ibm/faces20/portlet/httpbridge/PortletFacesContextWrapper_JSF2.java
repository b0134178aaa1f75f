package com.ibm.faces20.portlet.httpbridge;

import com.ibm.faces20.portlet.handlers.IDataObserver;
import com.ibm.faces20.portlet.handlers.IDataObserverAttacher;

import java.util.ArrayList;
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

/**
 * <p>
 * The PortletFacesContextWrapper object is a wrapper around JSF's FacesContext.
 * A PortletExternalContextWrapper is returned as the ExternalContext of the
 * wrapped FacesContext.
 * </p>
 */
public class PortletFacesContextWrapper_JSF2 extends FacesContext implements IDataObserverAttacher {
	private FacesContext context = null;
	private ExternalContext extContext = null;
	private ELContext elContext = null;
	private PortletConfig portletConfig = null;
	private PartialViewContext partialContext = null;
	
	/**
	 * Observers are updated in attach order. Duplicates are not filtered, so an observer attached
	 * twice is updated twice.
	 */
	private List<IDataObserver> observers = new ArrayList<IDataObserver>();
	
	private static final Logger log = Logger.getLogger(PortletFacesContextWrapper_JSF2.class.getName());
	
	/**
	 * <p>
	 * Constructs an instance of a PortletFacesContext_JSF2 that wraps a
	 * FacesContext.
	 * </p>
	 */
	public PortletFacesContextWrapper_JSF2(javax.faces.context.FacesContext context,
			javax.portlet.PortletConfig config) {
		
		if (log.isLoggable(Level.FINE)) {
			log.logp(Level.FINE,
					PortletFacesContextWrapper_JSF2.class.getName(),
					"PortletFacesContextWrapper_JSF2",
					"config " + config);
		}
		
		this.context = context;
		// The external context is wrapped once here. Every getExternalContext call returns this
		// same portlet wrapper, never the wrapped context's own external context.
		this.extContext = new PortletExternalContextWrapper(context.getExternalContext(), config);
		this.portletConfig = config;
		
		if (log.isLoggable(Level.FINE)) {
			log.logp(Level.FINE,
					PortletFacesContextWrapper_JSF2.class.getName(),
					"PortletFacesContextWrapper_JSF2",
					"context " + context);
		}
		
		if (log.isLoggable(Level.FINE)) {
			log.logp(Level.FINE,
					PortletFacesContextWrapper_JSF2.class.getName(),
					"PortletFacesContextWrapper_JSF2",
					"extContext " + extContext);
		}
		
	}

	/**
	 * This makes FacesContext.getCurrentInstance return this wrapper instead of the wrapped
	 * context. getELContext depends on that when it first builds the EL context.
	 */
	public void setCurrentInstance() {
		FacesContext.setCurrentInstance(this);
	}
	
	
	/**
	 * <p>
	 * Retrieves the application of the wrapped FacesContext.
	 * </p>
	 */
	
	@Override
	public Application getApplication() {
		
		if (log.isLoggable(Level.FINE)) {
			log.logp(Level.FINE,
					PortletFacesContextWrapper.class.getName(),
					"getApplication",
					"context : " + context);
		}
		
		return context.getApplication();
	}
	
	
	
	
	
	@Override
	public Iterator getClientIdsWithMessages() {
		if (log.isLoggable(Level.FINE)) {
			log.logp(Level.FINE,
					PortletFacesContextWrapper.class.getName(),
					"getClientIdsWithMessages",
					"context : " + context);
		}
		
		return context.getClientIdsWithMessages();
	}
	
	
	
	
	@Override
	public FacesMessage.Severity getMaximumSeverity() {
		if (log.isLoggable(Level.FINE)) {
			log.logp(Level.FINE,
					PortletFacesContextWrapper.class.getName(),
					"getMaximumSeverity",
					"context : " + context);
		}
		
		return context.getMaximumSeverity();
	}
	
	
	/**
	 * <p>
	 * Retrieves a wrapper around the external context that is based on the
	 * portlet request.
	 * </p>
	 */
	
	@Override
	public ExternalContext getExternalContext() {
		if (log.isLoggable(Level.FINE)) {
			log.logp(Level.FINE,
					PortletFacesContextWrapper.class.getName(),
					"getExternalContext",
					"context : " + context);
		}
		

		// This is the wrapper built in the constructor, or null once release has run.
		return extContext;
	}
	
	public PartialViewContext getPartialViewContext() {
		if (log.isLoggable(Level.FINE)) {
			log.logp(Level.FINE, PortletFacesContextWrapper.class.getName(),
					"getPartialViewContext",
					"context : " + context);
		}
		
		// The partial view context is created on first use and cached for the life of this
		// wrapper. The factory receives this wrapper, so the partial context reads the request
		// through the portlet external context.
		if (this.partialContext == null) {
			PartialViewContextFactory factory = (PartialViewContextFactory) FactoryFinder
					.getFactory("javax.faces.context.PartialViewContextFactory");
			this.partialContext = factory.getPartialViewContext(this);
			
		}
		
		return this.partialContext;
	}
	
	/**
	 * <p>
	 * Retrieves the message list that should be used by the current portlet.
	 * </p>
	 */
	@Override
	public List<FacesMessage> getMessageList() {
		return context.getMessageList();
	}
	
	/**
	 * <p>
	 * Retrieves the iterator of messages that should be used by the current
	 * portlet.
	 * </p>
	 */
	@Override
	public Iterator getMessages() {
		if (log.isLoggable(Level.FINE)) {
			log.logp(Level.FINE,
					PortletFacesContextWrapper.class.getName(),
					"getMessages",
					"context : " + context);
		}
		
		return context.getMessages();
	}
	
	/**
	 * <p>
	 * Retrieves the iterator of messages for the specified component.
	 * </p>
	 */
	@Override
	public Iterator getMessages(String clientId) {
		if (log.isLoggable(Level.FINE)) {
			log.logp(Level.FINE,
					PortletFacesContextWrapper.class.getName(),
					"getMessages",
					"context : " + context);
		}
		
		return context.getMessages(clientId);
	}
	
	/**
	 * <p>
	 * Retrieves the RenderKit that should be used by the current portlet.
	 * </p>
	 */
	@Override
	public RenderKit getRenderKit() {
		if (log.isLoggable(Level.FINE)) {
			log.logp(Level.FINE,
					PortletFacesContextWrapper.class.getName(),
					"getRenderKit",
					"context : " + context);
		}
		
		return context.getRenderKit();
	}
	
	/**
	 * <p>
	 * Checks the state of an existing Render Response attribute that determines
	 * if the render response should be executed.
	 * </p>
	 */
	@Override
	public boolean getRenderResponse() {
		if (log.isLoggable(Level.FINE)) {
			log.logp(Level.FINE,
					PortletFacesContextWrapper.class.getName(),
					"getRenderResponse",
					"context : " + context);
		}
		
		return context.getRenderResponse();
	}
	
	/**
	 * <p>
	 * Checks the state of the existing Response Complete attribute that
	 * determines whether the response should be sent to the user immediately
	 * after the current phase has been executed.
	 * </p>
	 */
	@Override
	public boolean getResponseComplete() {
		if (log.isLoggable(Level.FINE)) {
			log.logp(Level.FINE,
					PortletFacesContextWrapper.class.getName(),
					"getResponseComplete",
					"context : " + context);
		}
		
		return context.getResponseComplete();
	}
	
	/**
	 * <p>
	 * Retrieves the current ResponseStream.
	 * </p>
	 */
	@Override
	public ResponseStream getResponseStream() {
		if (log.isLoggable(Level.FINE)) {
			log.logp(Level.FINE,
					PortletFacesContextWrapper.class.getName(),
					"getResponseStream",
					"context : " + context);
		}
		
		return context.getResponseStream();
	}
	
	/**
	 * <p>
	 * Sets the current ResponseStream.
	 * </p>
	 */
	@Override
	public void setResponseStream(ResponseStream responseStream) {
		if (log.isLoggable(Level.FINE)) {
			log.logp(Level.FINE,
					PortletFacesContextWrapper.class.getName(),
					"setResponseStream",
					"context : " + context);
		}
		
		context.setResponseStream(responseStream);
	}
	
	/**
	 * <p>
	 * Retrieves the current ResponseWriter.
	 * </p>
	 */
	@Override
	public ResponseWriter getResponseWriter() {
		if (log.isLoggable(Level.FINE)) {
			log.logp(Level.FINE,
					PortletFacesContextWrapper.class.getName(),
					"getResponseWriter",
					"context : " + context);
		}
		
		return context.getResponseWriter();
	}
	
	/**
	 * <p>
	 * Sets the current ResponseWriter.
	 * </p>
	 */
	@Override
	public void setResponseWriter(ResponseWriter responseWriter) {
		if (log.isLoggable(Level.FINE)) {
			log.logp(Level.FINE,
					PortletFacesContextWrapper.class.getName(),
					"setResponseWriter",
					"context : " + context);
		}
		
		context.setResponseWriter(responseWriter);
	}
	
	/**
	 * <p>
	 * Retrieves the UIViewRoot that represents the current view.
	 * </p>
	 */
	@Override
	public UIViewRoot getViewRoot() {
		if (log.isLoggable(Level.FINE)) {
			log.logp(Level.FINE,
					PortletFacesContextWrapper.class.getName(),
					"getViewRoot",
					"context : " + context);
		}
		
		return context.getViewRoot();
	}
	
	/**
	 * <p>
	 * Sets the UIViewRoot that represents the current view.
	 * </p>
	 */
	@Override
	public void setViewRoot(UIViewRoot root) {
		if (log.isLoggable(Level.FINE)) {
			log.logp(Level.FINE,
					PortletFacesContextWrapper.class.getName(),
					"setViewRoot",
					"context : " + context);
		}
		
		context.setViewRoot(root);
	}
	
	/**
	 * <p>
	 * Adds a new message to the list of messages that are associated with the
	 * specified component.
	 * </p>
	 */
	@Override
	public void addMessage(String clientId, FacesMessage message) {
		if (log.isLoggable(Level.FINE)) {
			log.logp(Level.FINE,
					PortletFacesContextWrapper.class.getName(),
					"addMessage",
					"context : " + context);
		}
		
		context.addMessage(clientId, message);
	}
	
	/**
	 * <p>
	 * Unloads the data after the current portlet phase has completed its
	 * execution.
	 * </p>
	 */
	@Override
	public void release() {
		if (log.isLoggable(Level.FINE)) {
			log.logp(Level.FINE,
					PortletFacesContextWrapper.class.getName(),
					"release",
					"context : " + context);
		}
		
		// Observers update their data only while the response is still to be written. After
		// responseComplete the observed data is left untouched.
		if (!context.getResponseComplete()) {
			// need to notify the observers, only if there is not response
			// completed
			if (log.isLoggable(Level.FINE)) {
				log.logp(Level.FINE,
						PortletFacesContextWrapper.class.getName(),
						"release",
						"notifying observers to update the data, observers - ",
						observers);
			}
			
			// An exception thrown by an observer's update stops the remaining observers. It also
			// skips context.release below.
			this.notifyObserver();
		}
		// After this point context and extContext are null, so any delegating method called later
		// throws NullPointerException. elContext and partialContext stay cached.
		context.release();
		context = null;
		extContext = null;
		
		
	}
	
	/**
	 * <p>
	 * Adds a new Data Observer.
	 * </p>
	 */
	
	
	public void attach(IDataObserver observer) {
		if (log.isLoggable(Level.FINE)) {
			log.logp(Level.FINE,
					PortletFacesContextWrapper.class.getName(),
					"attach",
					"context : " + context + ", observer : " + observer);
		}
		
		
		observers.add(observer);
	}
	
	/**
	 * <p>
	 * Notifies the existing Data Observer.
	 * </p>
	 */
	
	
	public void notifyObserver() {
		if (log.isLoggable(Level.FINE)) {
			log.logp(Level.FINE,
					PortletFacesContextWrapper.class.getName(),
					"notifyObserver",
					"context : " + context);
		}
		
		for (IDataObserver observer : observers) {
			if (log.isLoggable(Level.FINE)) {
				log.logp(Level.FINE,
						PortletFacesContextWrapper.class.getName(),
						"notifyObserver",
						"calling update on observer : ", observer);
			}
			
			observer.update();
			
			if (log.isLoggable(Level.FINE)) {
				log.logp(Level.FINE,
						PortletFacesContextWrapper.class.getName(),
						"notifyObserver",
						"Data updated successfully through observer : ",
						observer);
			}
			
		}
	}
	
	/**
	 * <p>
	 * Sets the existing Render Response attribute that determines whether the
	 * render response should be executed.
	 * </p>
	 */
	@Override
	public void renderResponse() {
		if (log.isLoggable(Level.FINE)) {
			log.logp(Level.FINE,
					PortletFacesContextWrapper.class.getName(),
					"renderResponse",
					"context : " + context);
		}
		
		context.renderResponse();
	}
	
	/**
	 * <p>
	 * Sets the value of the existing Response Complete attribute that
	 * determines whether the response should be sent to the user immediately
	 * after the current phase has been executed.
	 * </p>
	 */
	@Override
	public void responseComplete() {
		if (log.isLoggable(Level.FINE)) {
			log.logp(Level.FINE,
					PortletFacesContextWrapper.class.getName(),
					"responseComplete",
					"context : " + context);
		}
		
		context.responseComplete();
	}
	
	/**
	 * <p>
	 * Retrieves the EL context, creating it on first use.
	 * </p>
	 * <p>
	 * On creation the current FacesContext is put into the context map of the
	 * ELContext, the locale of the view root is set if there is one, and all
	 * ELContextListeners of the application are notified of the created
	 * context.
	 * </p>
	 */
	public ELContext getELContext() {
		if (log.isLoggable(Level.FINE)) {
			log.logp(Level.FINE,
					PortletFacesContextWrapper.class.getName(),
					"getELContext",
					"context : " + context);
		}
		
		// The EL context is built once per wrapper. Later changes to the view root or its locale
		// are not copied into it.
		if (elContext == null) {
			Application app = getApplication();
			elContext = new PortletELContextWrapper(app.getELResolver());
			
			// This stores whichever FacesContext is current at the first call. It is this wrapper
			// only if setCurrentInstance ran before that call.
			elContext.putContext(FacesContext.class,
					FacesContext.getCurrentInstance());
			UIViewRoot root = getViewRoot();
			if (root != null) {
				elContext.setLocale(root.getLocale());
			}
			
			// Listeners hear of the creation only once, when the EL context is first built. They
			// are called in the order the application returns them.
			ELContextListener[] listeners = app.getELContextListeners();
			if (listeners.length > 0) {
				ELContextEvent event = new ELContextEvent(elContext);
				for (ELContextListener listener : listeners) {
					listener.contextCreated(event);
				}
			}
		}
		
		return elContext;
	}
	
	@Override
	public boolean isPostback() {
		if (log.isLoggable(Level.FINE)) {
			log.logp(Level.FINE,
					PortletFacesContextWrapper.class.getName(),
					"isPostback",
					"context : " + context);
		}
		
		return context.isPostback();
	}
	
}
