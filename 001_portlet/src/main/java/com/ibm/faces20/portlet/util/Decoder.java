package com.ibm.faces20.portlet.util;

import com.ibm.faces.portlet.internal.security.ObjectInputStreamForDecode;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Decoder {

	private static final Logger log = Logger.getLogger(Encoder.class.getName());
	
	/*
	 * Decode object from string format.
	 * 
	 * @param strObject
	 * @return	Object
	 */
	public static Object decodeObject(String strObject) {
		// Stays null when strObject is null or when any step fails, so a failed decode and a null
		// input return the same value.
		Object object = null;
		ObjectInputStreamForDecode ois = null;
		
		if (null != strObject) {
			try {
				byte[] bytes = Base64.decode(strObject);
				ois = new ObjectInputStreamForDecode(new ByteArrayInputStream(bytes));
				object = ois.readObject();
			} catch (Throwable t) {
				if (log.isLoggable(Level.SEVERE) && t != null) {
						log.logp(Level.SEVERE, Decoder.class.getName(), "decodeObjectFromString", "Object didn't decode ", t.toString());
				}
				if (t != null) {
					t.printStackTrace();
				}
			} finally {
				// ois is set only after its constructor has read the stream header, so a bad
				// Base64 string or header leaves nothing to close.
				if (ois != null) {
					try {
						ois.close();
					} catch (IOException e) {
						if (log.isLoggable(Level.SEVERE)) {
							log.logp(Level.SEVERE, Decoder.class.getName(), "decodeObjectFromString", "Object didn't decode ", e.getStackTrace());
						}
					}
				}
			}
		}
		
		return object;
	}
	
}
