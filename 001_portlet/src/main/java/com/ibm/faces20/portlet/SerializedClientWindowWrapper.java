/*
 * Makes a ClientWindow serializable by writing only its id and, on reading, building a replacement
 * window that reports that id.
 */
package com.ibm.faces20.portlet;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Map;

import javax.faces.context.FacesContext;
import javax.faces.lifecycle.ClientWindow;
import javax.faces.lifecycle.ClientWindowWrapper;

/**
 * Serializable wrapper around a ClientWindow; only the window id is written.
 *
 */
public class SerializedClientWindowWrapper extends ClientWindowWrapper 
    implements Serializable
{
private static final long serialVersionUID = 1L;

/**
 * The window being wrapped; after deserialization it is the replacement built in readObject rather
 * than the one passed to the constructor.
 */
private ClientWindow clientWindow;

public SerializedClientWindowWrapper(ClientWindow clientWindow)
{
    this.clientWindow = clientWindow;
}

@Override
public ClientWindow getWrapped() 
{
    return this.clientWindow;
}

private void writeObject(java.io.ObjectOutputStream out)
    throws IOException 
{
    // super.getId() goes through getWrapped(), so the id written is that of the window currently
    // held.
    out.writeObject(super.getId());
}

private void readObject(java.io.ObjectInputStream in)
throws IOException, ClassNotFoundException 
{
    // The window comes back as one that holds the id written by writeObject.
    final String id = (String) in.readObject();
    this.clientWindow = new ClientWindow() {
        // The rebuilt window has no query URL parameters and its decode does nothing, so only the
        // id survives a round trip.
        @Override
        public void decode(FacesContext context) {
        }

        @Override
        public String getId() {
            return id;
        }

        @Override
        public Map<String, String> getQueryURLParameters(FacesContext context) {
            return null;
        }
    };
}

}
