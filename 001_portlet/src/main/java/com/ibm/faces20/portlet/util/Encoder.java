package com.ibm.faces20.portlet.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Encoder {

	private static final Logger log = Logger.getLogger(Encoder.class.getName());

	/*
	 * Convert an object to String
	 * 
	 * @param object
	 * @return String
	 */
	public static String encodeObject(Object object) {
		
		// Returns null for a null object or when serialization fails, for example when the object
		// graph holds a class that is not Serializable.
		String strObject = null;
		ObjectOutput output = null;
		
		if (null != object) {
			try {
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				output = new ObjectOutputStream(bos);
				output.writeObject(object);
				
				// The ObjectOutputStream constructor writes the stream header first, so this text
				// can only be read back by an object stream, as in Decoder.
				strObject = Base64.encode(bos.toByteArray());
			} catch (Throwable t) {
				if (log.isLoggable(Level.SEVERE) && t != null) {
					log.logp(Level.SEVERE, Encoder.class.getName(), "encodeObjectToString", "Object didn't encode ", t.toString());
				}
				if (t != null) {
					t.printStackTrace();
				}
			} finally {
				if (output != null) {
					try {
						output.close();
					} catch (IOException e) {
						if (log.isLoggable(Level.SEVERE)) {
							log.logp(Level.SEVERE, Encoder.class.getName(), "encodeObjectToString", "Object didn't encode ", e.getStackTrace());
						}
						if (e != null) {
							e.printStackTrace();
						}
					}
				}
			}
		}
	
		return strObject;
	}
	



}
