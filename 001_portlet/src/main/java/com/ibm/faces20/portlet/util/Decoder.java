package com.ibm.faces20.portlet.util;

import com.ibm.faces.portlet.internal.security.ObjectInputStreamForDecode;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StreamCorruptedException;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Decoder {

	private static final Logger log = Logger.getLogger(Encoder.class.getName());

	/**
	 * The bytes of a text made by Encoder.encodeBytes; a text whose HMAC does not match, such as
	 * one a client made itself, is refused before anything is read from it.
	 */
	public static byte[] decodeBytes(String strObject) throws IOException {
		byte[] signed = Base64.decode(strObject);
		int macLength = Math.min(32, signed.length);
		byte[] bytes = Arrays.copyOfRange(signed, macLength, signed.length);
		if (!MessageDigest.isEqual(Arrays.copyOf(signed, macLength), Encoder.mac(bytes))) {
			throw new StreamCorruptedException("the encoded state was not written by this application");
		}
		return bytes;
	}
	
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
				byte[] bytes = decodeBytes(strObject);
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
