/*
 * Holds static helpers only. getCipher wraps Cipher.getInstance so that callers handle one
 * exception type, and getSecureRandom hands every caller the same SecureRandom, created when the
 * class loads.
 */
package com.ibm.jsse2;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;

/** Gives the ciphers and the random source that the record layer uses. */
final class CipherFactory {

    private static final SecureRandom RANDOM = new SecureRandom();

    private CipherFactory() {
    }

    static Cipher getCipher(String transformation) throws NoSuchAlgorithmException {
        try {
            return Cipher.getInstance(transformation);
        } catch (NoSuchPaddingException e) {
            // An unknown padding is reported as an unknown algorithm, naming the transformation
            // and keeping the original exception as its cause.
            throw new NoSuchAlgorithmException(transformation, e);
        }
    }

    static SecureRandom getSecureRandom() {
        return RANDOM;
    }
}
