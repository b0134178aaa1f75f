/*
 * Carries JSF messages from one portlet request into a later one. Save flattens every message in
 * the faces context into one list. Each message takes four slots: client id, detail, summary and
 * severity ordinal. The list goes to the inherited encodeAndPlaceObject under the key
 * "com.ibm.faces.FACES_MESSAGES". Restore reads the list back from the session map, or, when no
 * session map is given, decodes it from the render parameter with the same key. It then rebuilds
 * each FacesMessage and adds it to the context, so both methods must agree on the key and the
 * four-slot layout.
 */
package com.ibm.faces20.portlet.handlers.jsf;

import com.ibm.faces20.portlet.handlers.AbstractDataHandler;
import com.ibm.faces20.portlet.handlers.cdi.ConversationDataHandler;
import com.ibm.faces20.portlet.httpbridge.RenderRequestWrapper;
import com.ibm.faces20.portlet.util.Decoder;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.faces.application.FacesMessage;
import javax.faces.context.FacesContext;
import javax.portlet.RenderRequest;

/**
 * JSF 2.0 Portlet Container
 * 
 * The <code>FacesMessagesHandler</code> is responsible for persisting the JSF
 * messages for client components to a scope that spans multiple portlet
 * requests.
 */

public class FacesMessagesHandler extends AbstractDataHandler  {			
	    
    /** 
     * Log this class.
     */
    private static final Logger log =
        Logger.getLogger(FacesMessagesHandler.class.getName());
	
	/**
     * Saves FacesMessages across portlet requests.
     * 
     * @param context
     *            the faces context.
     * @param sessionMap
     *            The session map.
     */
	public static void saveFacesMessages(FacesContext context, Map sessionMap) {
		if(log.isLoggable(Level.FINE))
        {
			log.logp(Level.FINE,ConversationDataHandler.class.getName(),
					"saveFacesMessages", "context : "+context+
					", session map :"+sessionMap);
        }
				
		// A flat list with a fixed four-entry record per message; restore walks it in steps of
		// four, so the order of the adds below must not change.
		List messagesList = new Vector();
		
		for (Iterator clientIdsIterator = context.getClientIdsWithMessages(); clientIdsIterator
			.hasNext();){		
			String clientId = (String) clientIdsIterator.next();
			for (Iterator messagesIterator = context.getMessages(clientId); messagesIterator.hasNext();){
				FacesMessage message = (FacesMessage)messagesIterator.next();
				String detail = message.getDetail();
				String summary = message.getSummary();
				// Only the severity's ordinal is kept, not the Severity object; restore maps it
				// back by comparing it with each constant's getOrdinal().
				Integer severety = new Integer(message.getSeverity().getOrdinal());
				messagesList.add(clientId);
				messagesList.add(detail);
				messagesList.add(summary);
				messagesList.add(severety);				
			}
		}
		if(log.isLoggable(Level.FINE)){
			log.logp(Level.FINE, FacesMessagesHandler.class.getName(), "saveFacesMessages",
					"messages which are getting saved :- ", messagesList);
		}

		
		// An empty list is passed as null, so a request without messages hands over no list at
		// all.
		encodeAndPlaceObject(context, "com.ibm.faces.FACES_MESSAGES", messagesList.size() > 0 ? messagesList : null,
				sessionMap);
	}
	
	/**
     * Restores FacesMessages across portlet requests.
     * 
     * @param context
     *            the faces context.
     * @param sessionMap
     *            The session map.
     */
	public static void restoreFacesMessages(FacesContext context, Map sessionMap) {
		if(log.isLoggable(Level.FINE)){
			log.logp(Level.FINE, ConversationDataHandler.class.getName(),
					"restoreFacesMessages", "context : "+context+
					", session map :"+sessionMap);}
		
		List messagesList = null;
		String strObject = null;
		// With a session map, the stored list is used directly. Without one, the request must be a
		// RenderRequestWrapper, or the cast fails, and the list is decoded from the string
		// parameter.
		if (sessionMap != null) {			
			messagesList = (List)sessionMap.get("com.ibm.faces.FACES_MESSAGES");
			if(messagesList != null)
			log.logp(Level.FINE, FacesMessagesHandler.class.getName(), "restoreFacesMessages",
					"messages received from sessionMap :- ", messagesList);}
		else {
			RenderRequest renderRequest = 
				(RenderRequestWrapper)context.getExternalContext().getRequest();
			//get the param value from the request.
			strObject = renderRequest.getParameter("com.ibm.faces.FACES_MESSAGES");
			//decode the object from above string.
			messagesList = (List)Decoder.decodeObject(strObject);
			if(messagesList != null)
			log.logp(Level.FINE, FacesMessagesHandler.class.getName(), "restoreFacesMessages",
					"messages received from render param :- ", messagesList);
		}
		
		if(messagesList != null){
			// For example, a size of 8 gives records at indexes 0 and 4. A size that is not a
			// multiple of four makes the get calls past the end throw.
			for(int i=0; i<messagesList.size(); i=i+4){			
				String clientId = (String) messagesList.get(i);
				String detail = (String)messagesList.get(i+1);
				String summary = (String)messagesList.get(i+2);
				Integer severety = (Integer)messagesList.get(i+3);
				
				// The constructor takes the summary first and the detail second, the reverse of
				// the storage order. A severity that matches none of the four ordinals leaves the
				// message's default severity in place.
				FacesMessage message = new FacesMessage(summary, detail);			
				if(severety != null){
					if(severety.intValue() == FacesMessage.SEVERITY_INFO
							.getOrdinal())
						message
							.setSeverity(FacesMessage.SEVERITY_INFO);
					else if(severety.intValue() == FacesMessage.SEVERITY_WARN
							.getOrdinal())
						message
							.setSeverity(FacesMessage.SEVERITY_WARN);
					else if(severety.intValue() == FacesMessage.SEVERITY_ERROR
							.getOrdinal())
						message
							.setSeverity(FacesMessage.SEVERITY_ERROR);
					else if(severety.intValue() == FacesMessage.SEVERITY_FATAL
							.getOrdinal())
						message
							.setSeverity(FacesMessage.SEVERITY_FATAL);
				}
				// The saved client id is passed back unchanged, so each message is attached to the
				// same client id it was read from.
				context.addMessage(clientId, message);
				if(messagesList != null)
				log.logp(Level.FINE, FacesMessagesHandler.class.getName(), "restoreFacesMessages",
						"message : "+message+ " for client id : "+clientId+ " has been added to the context : "+context);
			}
		}
		return;
	}
}
