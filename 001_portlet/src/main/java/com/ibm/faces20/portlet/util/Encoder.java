/*
 * Serializes an object with Java serialization and returns it as Base64 text whose first bytes are
 * an HMAC-SHA256 tag, which Decoder checks before it deserializes anything. The signing key is 32
 * random bytes drawn once when the class loads, so text encoded before a JVM restart, or in
 * another JVM, fails Decoder's check.
 */
package com.ibm.faces20.portlet.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class Encoder {

	private static final Logger log = Logger.getLogger(Encoder.class.getName());

	/** Key of the HMAC that signs every encoded state, so that Decoder reads only what this application wrote. */
	private static final byte[] stateKey = new byte[32];

	static {
		// Filled once per class load and read only by mac, so the key lives only in this JVM's
		// memory.
		new SecureRandom().nextBytes(stateKey);
	}

	static byte[] mac(byte[] bytes) {
		try {
			// A new Mac is built on each call, so concurrent callers never share one instance.
			Mac mac = Mac.getInstance("HmacSHA256");
			mac.init(new SecretKeySpec(stateKey, "HmacSHA256"));
			return mac.doFinal(bytes);
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Base64 text of the bytes behind their HMAC, as Decoder.decodeBytes reads it back.
	 */
	public static String encodeBytes(byte[] bytes) {
		byte[] mac = mac(bytes);
		// The tag comes first, then the payload: for 10 payload bytes the 32-byte tag fills
		// indexes 0 to 31 and the payload 32 to 41, the split decodeBytes relies on.
		byte[] signed = Arrays.copyOf(mac, mac.length + bytes.length);
		System.arraycopy(bytes, 0, signed, mac.length, bytes.length);
		return Base64.encode(signed);
	}

	/*
	 * Convert an object to String
	 * 
	 * @param object
	 * @return String
	 */
	public static String encodeObject(Object object) {
		
		// Stays null for a null object or any failure while serializing, so callers get null
		// instead of an exception.
		String strObject = null;
		ObjectOutput output = null;
		
		if (null != object) {
			try {
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				output = new ObjectOutputStream(bos);
				output.writeObject(object);
				// Flushing pushes buffered block data into bos before toByteArray reads it.
				output.flush();
				
				strObject = encodeBytes(bos.toByteArray());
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
