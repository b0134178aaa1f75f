/*
 * Interface for attaching an IDataObserver and triggering its notification.
 */
package com.ibm.faces20.portlet.handlers;

public interface IDataObserverAttacher{
	
	public void attach(IDataObserver dataObserver);
	public void notifyObserver();

}
