package com.ibm.faces20.portlet.handlers.cdi;

import javax.enterprise.context.Conversation;

/**
 * The ConversationUtil is util class.
 */
public class ConversationUtil {
	
	/** Each request's thread holds its own conversation. */
	static final ThreadLocal<Conversation> conversation = new ThreadLocal<Conversation>();

	public static void setConversation(Conversation conv) {
		conversation.set(conv);
	}
	
	public static Conversation getCurrentConversation() {
		return conversation.get();
	}
	
}
