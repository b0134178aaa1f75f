/*
 * Callback interface whose update method observers implement for notifications.
 */
package com.ibm.faces20.portlet.handlers;

public interface IDataObserver{

	public void update();
}
