package com.ibm.faces20.portlet.handlers.cdi;

import javax.enterprise.context.Conversation;

/**
 * The ConversationUtil is util class.
 */
public class ConversationUtil {
	
	static Conversation conversation;

	public static void setConversation(Conversation conv) {
		conversation = conv;
	}
	
	public static Conversation getCurrentConversation() {
		return conversation;
	}
	
}
