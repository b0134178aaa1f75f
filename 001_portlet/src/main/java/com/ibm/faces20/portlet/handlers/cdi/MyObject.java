/*
 * Serializable holder that carries one conversation together with the conversation map in a single
 * object; serializing it succeeds only if the map's contents and the conversation can be
 * serialized too.
 */
package com.ibm.faces20.portlet.handlers.cdi;

import java.io.Serializable;
import java.util.Map;

import javax.enterprise.context.Conversation;

/**
 * The MyObject holds CDI conversation related data.
 */
public class MyObject implements Serializable {
	
	private static final long serialVersionUID = 1L;
	
	private Map conversations;
	
	private javax.enterprise.context.Conversation  conversation;
	
	public Map getConversations() {
		return conversations;
	}
	
	public void setConversations(Map conversations) {
		this.conversations = conversations;
	}
	
	public void setConversation(Conversation conversation) {
		this.conversation = conversation;
	}
	
	public javax.enterprise.context.Conversation getConversation() {
		return conversation;
	}
	

}
