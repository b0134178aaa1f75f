/*
 * Carries a CDI 1.2 conversation between portlet phases by working on servlet request and session
 * attributes that hold the container's current conversation and its conversation map.
 * encodeConversationObject packs both into a MyObject, serializes it through EncodeDecode, and
 * stores the string in the session map or as a render parameter. It also places the conversation
 * in ConversationUtil's thread-local and saves the id when the conversation is long-running.
 * decodeConversationObject restores both as attributes. A thread-local conversation left on the
 * same thread then overrides the restored one and is cleared.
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
import com.ibm.ws.portletcontainer.portlet.PortletUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.enterprise.context.Conversation;
import javax.enterprise.context.ConversationScoped;
import javax.enterprise.inject.spi.BeanManager;
import javax.faces.context.FacesContext;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.portlet.ActionRequest;
import javax.portlet.ActionResponse;
import javax.portlet.EventResponse;
import javax.servlet.http.HttpServletRequest;

/**
 * The ConversationDataHandlerCDI12 handles CDI 1.2 conversation portlet data
 * persisted in the session map or in render parameters.
 */
public class ConversationDataHandlerCDI12 extends AbstractDataHandler {

	/** Each request's thread sets its own conversation type before saveCDIRequestParameter reads it. */
	private static final ThreadLocal<Integer> currentConversationType = new ThreadLocal<Integer>();

	private static final Logger log = Logger.getLogger(ConversationDataHandlerCDI12.class.getName());
	/**
	 * Request attribute for the current conversation: encodeConversationObject reads it and
	 * decodeConversationObject writes it.
	 */
	private static final String CURRENT_CONVERSATION_ATTRIBUTE_NAME = "org.jboss.weld.context.ConversationContext.currentConversation";
	/**
	 * Attribute for the conversation map: it is read from the session during encoding and written
	 * to both request and session during decoding.
	 */
	public static final String CONVERSATIONS_ATTRIBUTE_NAME = "org.jboss.weld.context.ConversationContext.conversations";

	public static void saveCDIRequestParameter(FacesContext context, Map sessionMap, String conversationId) {
		if (log.isLoggable(Level.FINE)) {
			log.logp(Level.FINE, ConversationDataHandlerCDI12.class
					.getName(), "saveCDIRequestParameter",
					new StringBuilder("context : ").append(
							context).append(", session map :").append(
							sessionMap).append(", cid : ").append(conversationId).toString());
		}
		// Equal only when this thread's type was set to long-running, as encodeConversationObject
		// does; an unset value (null) compares unequal without unboxing.
		if (Integer.valueOf(PortletConstants.CONVERSATION_LONGRUNNING).equals(currentConversationType.get())) {
			if (log.isLoggable(Level.FINE)) {
				log.logp(Level.FINE, ConversationDataHandlerCDI12.class.getName(),
						"saveRequestParameters",
						new StringBuilder("adding cid as request parameter, cid : ").append(conversationId).toString());
			}

			encodeAndPlaceObject(context, "com.ibm.faces.CDI_REQUEST_PARAM_MAP", conversationId, sessionMap);

		}
	}

	/**
	 * Same reading logic as ConversationDataHandler: with a session map the value is used as is,
	 * and without one the render parameter is decoded first.
	 */
	public static void restoreCDIRequestParameter(PortletRequestWrapper request, Map sessionMap) {
		if (log.isLoggable(Level.FINE)) {
			log.logp(Level.FINE, ConversationDataHandlerCDI12.class.getName(),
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

			cid = (String) Decoder.decodeObject(strObject);
		}
		if (cid != null) {
			if (log.isLoggable(Level.FINE)) {
				log.logp(Level.FINE, ConversationDataHandlerCDI12.class.getName(),
						"restoreCDIRequestParameter",
						new StringBuilder(
								"restored cid  is : ")
								.append(cid).toString());
			}

			FacesContext.getCurrentInstance().getExternalContext().getRequestParameterMap().put("cid", cid);
		}
	}

	/**
	 * The action request supplies the servlet request whose attributes and session hold the
	 * conversation. sessionMap chooses where the encoded data goes: the map when it is non-null,
	 * otherwise a render parameter on the response.
	 */
	public static void encodeConversationObject(FacesContext context, ActionRequest actionReq, Map<String, Object> sessionMap) {

		BeanManager beanManager = null;
		HttpServletRequest request = PortletUtils.getHttpServletRequest(actionReq);
		try {
			// A failed lookup throws NamingException and jumps to the catch at the end. Nothing is
			// stored, and the thread-local conversation is not set.
			beanManager = (BeanManager) InitialContext.doLookup("java:comp/BeanManager");
			beanManager.getContext(ConversationScoped.class);
			Conversation conversation = (Conversation) request.getAttribute(CURRENT_CONVERSATION_ATTRIBUTE_NAME);

			// The same thread's later call to decodeConversationObject reads this value and then
			// clears it.
			ConversationUtil.setConversation(conversation);
			System.out.println(new StringBuilder().append("JMD current conv  id ").append(conversation != null ? conversation.getId() : null).toString());

			String strObject = null;

			EncodeDecode jmd = new EncodeDecode();
			MyObject myobj = new MyObject();
			// getSession(true) creates a session if none exists. A null map leaves MyObject's map
			// null, and decoding then skips restoring it.
			Map conversations = (Map) request.getSession(true).getAttribute(CONVERSATIONS_ATTRIBUTE_NAME);
			if (conversations != null) {
				myobj.setConversations(conversations);
			}
			try {
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				ObjectOutput output = new ObjectOutputStream(bos);
				// A null conversation is still written, inside MyObject, and restores as null.
				myobj.setConversation(conversation);
				jmd.setObject(myobj);
				// The map and conversation are written by plain serialization. A
				// NotSerializableException is an IOException, so it leaves strObject null and
				// nothing is stored, but the id below is still saved.
				jmd.writeExternal(output);
				output.flush();
				strObject = Encoder.encodeBytes(bos.toByteArray());
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}

			//Store the encoded object (base64) either in session attribute or in render parameter
			if (strObject != null) {
				if (log.isLoggable(Level.FINE)) {
					log.logp(Level.FINE, ConversationDataHandlerCDI12.class.getName(), "saveConversationMap",
							new StringBuilder("encoded component instance map : ").append(strObject).toString());
				}

				// A non-null session map takes priority over the response type, as in
				// ConversationDataHandler.
				if (sessionMap != null) {
					sessionMap.put("com.ibm.faces.cdi.conversation_map", strObject);
					if (log.isLoggable(Level.FINE)) {

						log.logp(Level.FINE, ConversationDataHandlerCDI12.class.getName(), "saveConversationMap",
								new StringBuilder("encoded component instance map is saved into session map ").append(sessionMap).toString());
					}
				} else if (context.getExternalContext().getResponse() instanceof EventResponseWrapper) {
					EventResponse eventResponse = (EventResponseWrapper) context.getExternalContext().getResponse();
					eventResponse.setRenderParameter("com.ibm.faces.cdi.conversation_map", strObject);
					if (log.isLoggable(Level.FINE)) {

						log.logp(Level.FINE, ConversationDataHandlerCDI12.class.getName(), "saveConversationMap",
								new StringBuilder("encoded component instance map is set as render parameter on event response object ").append(eventResponse).toString());
					}

				} else {
					ActionResponse actResponse = (ActionResponseWrapper) context.getExternalContext().getResponse();
					actResponse.setRenderParameter("com.ibm.faces.cdi.conversation_map", strObject);
					if (log.isLoggable(Level.FINE)) {

						log.logp(Level.FINE, ConversationDataHandlerCDI12.class.getName(), "saveConversationMap",
								new StringBuilder("encoded component instance map is set as render parameter on action response object ").append(actResponse).toString());
					}

				}
			}

			// The thread-local type is set here, before saveCDIRequestParameter reads it on this
			// thread.
			if (conversation != null) {
				String currentConversationId = conversation.getId();
				if (!conversation.isTransient()) {
					currentConversationType.set(PortletConstants.CONVERSATION_LONGRUNNING);
				} else {
					currentConversationType.set(PortletConstants.CONVERSATION_TRANSIENT);
				}

				saveCDIRequestParameter(context, sessionMap,
						currentConversationId);
			}

		} catch (NamingException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The argument must be an HttpServletRequest; without a session map it must also be a
	 * RenderRequestWrapper, because of the cast below.
	 */
	public static void decodeConversationObject(Object servletRequest, Map sessionMap) {
		HttpServletRequest request = (HttpServletRequest)servletRequest;
		
		String strObject = null;
		Map conversations = null;

		if (sessionMap != null) {
			strObject = (String) sessionMap.get("com.ibm.faces.cdi.conversation_map");
			if (log.isLoggable(Level.FINE)) {
				log.logp(Level.FINE, ConversationDataHandlerCDI12.class.getName(),
						"restoreConversationMap",
						new StringBuilder(
								"restored encoded component instance map from session map is : ")
								.append(strObject).toString());
			}
		} else {
			strObject = ((RenderRequestWrapper) request)
					.getParameter("com.ibm.faces.cdi.conversation_map");

			if (log.isLoggable(Level.FINE)) {
				log.logp(Level.FINE, ConversationDataHandlerCDI12.class.getName(),
						"restoreConversationMap",
						new StringBuilder(
								"restored encoded component instance map from render parameter is : ")
								.append(strObject).toString());
			}
		}
		// With nothing stored, the attributes are left unchanged, but the thread-local override
		// below still applies.
		if (strObject != null) {
			Conversation context;
			try {
				context = null;
				EncodeDecode jmd =  new EncodeDecode();
				ObjectInputStreamForDecode ois = new ObjectInputStreamForDecode(new ByteArrayInputStream(Decoder.decodeBytes(strObject)));
				// Reads one MyObject written by encodeConversationObject; an IOException or
				// ClassNotFoundException leaves the attributes unset.
				jmd.readExternal(ois);
				MyObject obj = jmd.getObject();
				context = obj.getConversation();
				System.out.println(new StringBuilder().append("JMD second id ").append(context != null ? context.getId() : null).toString());
				conversations = obj.getConversations();
				// Set even when the restored conversation is null, so it replaces any value
				// already on the request.
				request.setAttribute(CURRENT_CONVERSATION_ATTRIBUTE_NAME, context);

				if (conversations != null) {
					request.setAttribute(CONVERSATIONS_ATTRIBUTE_NAME, conversations);
					// The map is written to both the request and the session, creating a session
					// if none exists.
					request.getSession(true).setAttribute(CONVERSATIONS_ATTRIBUTE_NAME, conversations);
				}
			} catch (IOException e) {
				e.printStackTrace();
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			}

		}
		
		// The conversation this thread captured during the action phase, if any, replaces the
		// restored copy
		Conversation jmdConv = ConversationUtil.getCurrentConversation();
		// A conversation captured on this thread by encodeConversationObject wins over the copy
		// that was decoded from the stored string.
		if (jmdConv != null) {
	 	   request.setAttribute(CURRENT_CONVERSATION_ATTRIBUTE_NAME, jmdConv);
		}
	 	  // Cleared every time, so a reused thread does not carry this conversation into another
	 	  // request.
	 	  ConversationUtil.setConversation(null);

		  System.out.println("JMD second here");
	}
	
	/**
	 * Unwraps the portlet request to its servlet request; an argument of this wrapper type selects
	 * this overload rather than the Object one.
	 */
	public static void decodeConversationObject(PortletRequestWrapper portletRequest, Map sessionMap) {
		HttpServletRequest servletRequest = PortletUtils.getHttpServletRequest(portletRequest.getPortletRequest());
		decodeConversationObject(servletRequest, sessionMap);
		
	}
	
}
