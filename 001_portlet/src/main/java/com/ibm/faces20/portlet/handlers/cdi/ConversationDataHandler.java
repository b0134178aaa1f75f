/*
 * Carries a CDI conversation from one portlet phase to a later one. saveConversationData
 * serializes the conversation context into a string and stores it under a fixed key. That key is
 * in the session map when one is given; otherwise it is a render parameter on the event or action
 * response. restoreConversationMap reads that key back from the same place and loads the decoded
 * bytes into the current conversation context. The conversation id travels separately:
 * saveConversationData records in a thread-local whether the conversation is long-running,
 * saveCDIRequestParameter stores the id only in that case, and restoreCDIRequestParameter puts it
 * back as the "cid" request parameter.
 */
package com.ibm.faces20.portlet.handlers.cdi;

import com.ibm.faces.portlet.internal.security.ObjectInputStreamForDecode;
import com.ibm.faces20.portlet.handlers.AbstractDataHandler;
import com.ibm.faces20.portlet.httpbridge.ActionResponseWrapper;
import com.ibm.faces20.portlet.httpbridge.EventResponseWrapper;
import com.ibm.faces20.portlet.httpbridge.PortletRequestWrapper;
import com.ibm.faces20.portlet.httpbridge.RenderRequestWrapper;
import com.ibm.faces20.portlet.util.Decoder;
import com.ibm.faces20.portlet.util.Encoder;
import com.ibm.faces20.portlet.util.PortletConstants;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.enterprise.context.ConversationScoped;
import javax.enterprise.context.spi.Contextual;
import javax.enterprise.inject.spi.BeanManager;
import javax.faces.context.FacesContext;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.portlet.ActionResponse;
import javax.portlet.EventResponse;

import org.apache.webbeans.context.ConversationContext;
import org.apache.webbeans.context.creational.BeanInstanceBag;
import org.apache.webbeans.conversation.ConversationImpl;
import org.apache.webbeans.conversation.ConversationManager;

/**
 * The ConversationDataHandler handles CDI conversation portlet data persisted in
 * the session map or in render parameters.
 */
public class ConversationDataHandler extends AbstractDataHandler {

	/** Each request's thread sets its own conversation type before saveCDIRequestParameter reads it. */
	private static final ThreadLocal<Integer> currentConversationType = new ThreadLocal<Integer>();

	private static final Logger log = Logger.getLogger(ConversationDataHandler.class.getName());

	/**
	 * Writes nothing unless three things hold: a BeanManager is found, the conversation-scope
	 * context exists, and that context's component instance map has at least one entry. An empty
	 * conversation therefore stores neither the serialized context nor the id, and it does not
	 * remove values stored by an earlier request.
	 */
	public static void saveConversationData(FacesContext context, Map sessionMap) {
		if (log.isLoggable(Level.FINE)) {
			log.logp(Level.FINE, ConversationDataHandler.class.getName(), "saveConversationMap",
					new StringBuilder("context : ").append(context)
							.append(", session map :").append(sessionMap)
							.toString());
		}

		BeanManager beanManager = null;
		try {
			// A failed JNDI lookup is logged and swallowed; beanManager stays null and the method
			// ends without saving anything.
			beanManager = (BeanManager) InitialContext.doLookup("java:comp/BeanManager");
		} catch (NamingException e) {
			if (log.isLoggable(Level.SEVERE)) {
				log.logp(Level.SEVERE, ConversationDataHandler.class.getName(), "saveConversationMap", "BeanManager could not found ", e);
			}
		}
		
		if (beanManager != null) {
			// The cast requires the container's ConversationScoped context to be the
			// ConversationContext type imported here; any other context class raises
			// ClassCastException.
			ConversationContext converstaionContext = (ConversationContext) beanManager.getContext(ConversationScoped.class);
			System.out.println("jmd in cs1");

			if (converstaionContext != null) {
				if (log.isLoggable(Level.FINE)) {
					log.logp(Level.FINE, ConversationDataHandler.class.getName(), "saveConversationMap", new StringBuilder("conversation context is : ").append(converstaionContext).toString());
				}

				Map<Contextual<?>, BeanInstanceBag<?>> componentInstnaceMap = converstaionContext.getComponentInstanceMap();
				if (componentInstnaceMap != null && !componentInstnaceMap.isEmpty()) {
					if (log.isLoggable(Level.FINE)) {
						log.logp(Level.FINE, ConversationDataHandler.class
								.getName(), "saveConversationMap",
								new StringBuilder(
										"component instance Map is : ")
										.append(converstaionContext
												.getComponentInstanceMap()
												.values()).toString());
					}

					// The context is serialized before the id is handled. An IOException while
					// encoding is caught inside encodeComponentInstnaceMap, so the id can still be
					// saved after a failed encode.
					encodeComponentInstnaceMap(converstaionContext, context,
							sessionMap);

					//Save the current conversation id
					ConversationManager manager = ConversationManager.getInstance();
					// A null conversation reference skips the id handling and the thread-local
					// update entirely.
					ConversationImpl conversation = (ConversationImpl) manager
							.getConversationBeanReference();
					if (conversation != null) {
						String currentConversationId = conversation.getId();
						if (!conversation.isTransient()) {
							// The type goes into the thread-local because saveCDIRequestParameter
							// reads it from there and takes no type argument. A long-running
							// conversation is also flagged as not in use before the request's data
							// is saved.
							currentConversationType.set(PortletConstants.CONVERSATION_LONGRUNNING);
							conversation.setInUsed(false);
						} else {
							// With the transient type set, the call to saveCDIRequestParameter
							// below stores no id.
							currentConversationType.set(PortletConstants.CONVERSATION_TRANSIENT);
						}
						if (log.isLoggable(Level.FINE)) {
							log.logp(Level.FINE,
									ConversationDataHandler.class.getName(),
									"saveConversationMap",
									new StringBuilder(
											"current converstaion: type - ")
											.append(currentConversationType.get())
											.append(", id - ").append(
													currentConversationId)
											.append(", in used - ").append(
													conversation.getInUsed())
											.toString());
						}

						// This runs on the same thread that just set currentConversationType,
						// which is what lets the long-running check inside succeed.
						saveCDIRequestParameter(context, sessionMap,
								currentConversationId);
					}
				}
			}
		}

	}

	/**
	 * Runs the conversation context's writeExternal against an in-memory ObjectOutputStream and
	 * converts the resulting bytes to a string with Encoder.encodeBytes. It then stores that
	 * string under "com.ibm.faces.cdi.conversation_map". restoreConversationMap reverses the steps
	 * with the same key.
	 */
	private static void encodeComponentInstnaceMap(
			ConversationContext converstaionContext, FacesContext context,
			Map<String, Object> sessionMap) {

		if (log.isLoggable(Level.FINE)) {
			log.logp(Level.FINE, ConversationDataHandler.class
					.getName(), "encodeComponentInstnaceMap",
					new StringBuilder("conversation context : ").append(
							converstaionContext).append(", context : ").append(
							context).append(", session map :").append(
							sessionMap).toString());
		}

		String strObject = null;
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			ObjectOutput output = new ObjectOutputStream(bos);
			converstaionContext.writeExternal(output);
			// ObjectOutputStream buffers block data, so without this flush the byte array read
			// next could be missing the tail of the serialized context.
			output.flush();
			strObject = Encoder.encodeBytes(bos.toByteArray());
		} catch (IOException ioe) {
			// After an IOException, strObject stays null and the storing step below is skipped, so
			// nothing is written for this request.
			ioe.printStackTrace();
			Throwable th = ioe.getCause();
			if (log.isLoggable(Level.SEVERE)) {
				log.logp(Level.SEVERE, ConversationDataHandler.class.getName(),
						"processAction",
						"component instance map could not be encoded", String
								.valueOf(th));
			}
		}

		//Store the encoded object (base64) either in session attribute or in render parameter
		if (strObject != null) {
			if (log.isLoggable(Level.FINE)) {
				log.logp(Level.FINE, ConversationDataHandler.class.getName(),
						"saveConversationMap",
						new StringBuilder(
								"encoded component instance map : ").append(
								strObject).toString());
			}

			// A non-null session map takes priority; the response type decides only when no map is
			// given.
			if (sessionMap != null) {
				sessionMap
						.put(
								"com.ibm.faces.cdi.conversation_map",
								strObject);
				if (log.isLoggable(Level.FINE)) {

					log.logp(Level.FINE, ConversationDataHandler.class
							.getName(), "saveConversationMap",
							new StringBuilder(
									"encoded component instance map is saved into session map ")
									.append(sessionMap).toString());
				}
			} else if (context.getExternalContext().getResponse() instanceof EventResponseWrapper) {
				// The event phase is recognized by the wrapper class. Every other response is cast
				// to ActionResponseWrapper, so this path must be reached with a session map or
				// during action or event processing.
				EventResponse eventResponse = (EventResponseWrapper) context
						.getExternalContext().getResponse();
				eventResponse.setRenderParameter(
						"com.ibm.faces.cdi.conversation_map", strObject);
				if (log.isLoggable(Level.FINE)) {

					log.logp(Level.FINE, ConversationDataHandler.class
							.getName(), "saveConversationMap",
							new StringBuilder(
									"encoded component instance map is set as render parameter on event response object ")
									.append(eventResponse).toString());
				}

			} else {
				// A response of any other type, such as a render response, fails this cast with
				// ClassCastException.
				ActionResponse actResponse = (ActionResponseWrapper) context
						.getExternalContext().getResponse();
				actResponse.setRenderParameter(
						"com.ibm.faces.cdi.conversation_map", strObject);
				if (log.isLoggable(Level.FINE)) {

					log.logp(Level.FINE, ConversationDataHandler.class
							.getName(), "saveConversationMap",
							new StringBuilder(
									"encoded component instance map is set as render parameter on action response object ")
									.append(actResponse).toString());
				}

			}
		}
	}

	/*
	 * Restore the base64 encoded blob (conversation instance) from the session
	 * or render parameter map and convert into object.
	 * 
	 */
	public static void restoreConversationMap(PortletRequestWrapper request,
			Map sessionMap) throws IOException {
		if (log.isLoggable(Level.FINE)) {
			log.logp(Level.FINE, ConversationDataHandler.class.getName(),
					"restoreConversationMap",
					new StringBuilder(" request : ").append(request).append(
							", session map :").append(sessionMap).toString());
		}

		// Stays null when nothing was stored, which makes the rest of the method a no-op.
		String strObject = null;
		// A session map, when given, is the only source consulted; otherwise the value comes from
		// the request parameters. The RenderRequestWrapper cast means the no-map path expects a
		// render request.
		if (sessionMap != null) {
			strObject = (String) sessionMap.get("com.ibm.faces.cdi.conversation_map");
			if (log.isLoggable(Level.FINE)) {
				log.logp(Level.FINE, ConversationDataHandler.class.getName(),
						"restoreConversationMap",
						new StringBuilder(
								"restored encoded component instance map from session map is : ")
								.append(strObject).toString());
			}
		} else {
			strObject = ((RenderRequestWrapper) request)
					.getParameter("com.ibm.faces.cdi.conversation_map");

			if (log.isLoggable(Level.FINE)) {
				log.logp(Level.FINE, ConversationDataHandler.class.getName(),
						"restoreConversationMap",
						new StringBuilder(
								"restored encoded component instance map from render parameter is : ")
								.append(strObject).toString());
			}
		}
		// The BeanManager is looked up only after stored data is found, so a request with nothing
		// to restore does no JNDI lookup.
		if (strObject != null) {
			BeanManager beanManager = null;
			try {
				beanManager = (BeanManager) InitialContext.doLookup("java:comp/BeanManager");
			} catch (NamingException e) {
				if (log.isLoggable(Level.SEVERE)) {
					log.logp(Level.SEVERE, ConversationDataHandler.class.getName(), "saveConversationMap", "BeanManager could not found ", e);
				}
			}
			
			if (beanManager != null) {
				ConversationContext converstaionContext = (ConversationContext) beanManager
					.getContext(ConversationScoped.class);

				if (converstaionContext != null) {
					try {
						if (log.isLoggable(Level.FINE)) {
							log.logp(Level.FINE, ConversationDataHandler.class.getName(),
									"restoreConversationMap",
									new StringBuilder("adding component instance map, conversation context : ")
											.append(converstaionContext).toString());
						}
						// Decodes the string back to bytes; readExternal then loads them into the
						// current conversation context, mirroring writeExternal in
						// encodeComponentInstnaceMap. An IOException here propagates to the caller
						// through the throws clause.
						byte[] bytes = Decoder.decodeBytes(strObject);
						ObjectInputStreamForDecode ois = new ObjectInputStreamForDecode(
								new ByteArrayInputStream(bytes));
						converstaionContext.readExternal(ois);
						if (log.isLoggable(Level.FINE)) {
							log.logp(Level.FINE, ConversationDataHandler.class.getName(),
									"restoreConversationMap",
									new StringBuilder("component instance map is successfully added, conversation context : ")
											.append(converstaionContext).toString());
						}
					} catch (ClassNotFoundException e) {
						// Only ClassNotFoundException is caught here; the context keeps whatever
						// readExternal had loaded before the failure.
						e.printStackTrace();
						Throwable th = e.getCause();
						if (log.isLoggable(Level.SEVERE)) {
							log.logp(Level.SEVERE, ConversationDataHandler.class.getName(),
									"restoreConversationMap", "component instance map could not be read",
									String.valueOf(th));
						}

					}
				}
			}
		}
	}
	
	/**
	 * Saves the id through encodeAndPlaceObject under "com.ibm.faces.CDI_REQUEST_PARAM_MAP", but
	 * only when this thread's recorded type is long-running. A thread on which
	 * saveConversationData never set the type, or set it to transient, stores nothing.
	 */
	public static void saveCDIRequestParameter(FacesContext context, Map sessionMap, String conversationId){
		if (log.isLoggable(Level.FINE)) {
			log.logp(Level.FINE, ConversationDataHandler.class
					.getName(), "saveCDIRequestParameter",
					new StringBuilder("context : ").append(
							context).append(", session map :").append(
							sessionMap).append(", cid : ").append(conversationId).toString());
		}
		// The comparison is written as Integer.valueOf(constant).equals(value) so that an unset
		// thread-local, where get() returns null, gives false instead of a NullPointerException
		// from unboxing.
		if (Integer.valueOf(PortletConstants.CONVERSATION_LONGRUNNING).equals(currentConversationType.get()))	{
			if (log.isLoggable(Level.FINE)) {
				log.logp(Level.FINE, ConversationDataHandler.class.getName(),
						"saveRequestParameters",
						new StringBuilder("adding cid as request parameter, cid : ").append(conversationId).toString());
			}
						
			encodeAndPlaceObject(context, "com.ibm.faces.CDI_REQUEST_PARAM_MAP", conversationId, sessionMap);				

		}
	}
	
	/**
	 * Reads the id back from the same key saveCDIRequestParameter used. The two sources are read
	 * differently: the session value is cast straight to String, while the render parameter is
	 * first passed through Decoder.decodeObject.
	 */
	public static void restoreCDIRequestParameter(PortletRequestWrapper request, Map sessionMap) {
		if (log.isLoggable(Level.FINE)) {
			log.logp(Level.FINE, ConversationDataHandler.class.getName(),
					"saveCDIRequestParameter",
					new StringBuilder("request : ").append(request).append(
							", session map :").append(sessionMap).toString());
		}

		String cid = null;
		String strObject = null;

		if (sessionMap != null) {
			cid = (String) sessionMap.get("com.ibm.faces.CDI_REQUEST_PARAM_MAP");
		} else {
			strObject = ((RenderRequestWrapper) request)
					.getParameter("com.ibm.faces.CDI_REQUEST_PARAM_MAP");
			
			// With no session map, the request must be a RenderRequestWrapper, or the cast above
			// throws ClassCastException.
			cid = (String) Decoder.decodeObject(strObject);
		}
		// A missing id leaves the request parameters unchanged.
		if(cid != null) {
			if (log.isLoggable(Level.FINE)) {
				log.logp(Level.FINE, ConversationDataHandler.class.getName(),
						"restoreCDIRequestParameter",
						new StringBuilder(
								"restored cid  is : ")
								.append(cid).toString());
			}
			
	        // The id goes into the current FacesContext's request parameter map under "cid", the
	        // name CDI uses for a conversation id. The request argument is used only for reading,
	        // not for this step.
	        FacesContext.getCurrentInstance().getExternalContext().getRequestParameterMap().put("cid", cid);
		}
	}
	
}
