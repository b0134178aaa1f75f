/*
 * Stand-in for a secret key held on a PKCS#11 token. There is no token here: the key material
 * lives in this object, and rm() removes it, as removing the key from the token would.
 */
package com.ibm.pkcs11;

import java.util.Arrays;

import javax.crypto.SecretKey;

public class P11Key implements SecretKey {

    private static final long serialVersionUID = 1L;

    private final String algorithm;
    private byte[] encoded;

    public P11Key(String algorithm, byte[] encoded) {
        this.algorithm = algorithm;
        this.encoded = encoded.clone();
    }

    /** Removes the key from the token: from then on it has no key material. */
    public synchronized void rm() {
        if (encoded != null) {
            Arrays.fill(encoded, (byte) 0);
            encoded = null;
        }
    }

    @Override
    public String getAlgorithm() {
        return algorithm;
    }

    @Override
    public String getFormat() {
        return "RAW";
    }

    @Override
    public synchronized byte[] getEncoded() {
        return encoded == null ? null : encoded.clone();
    }
}
