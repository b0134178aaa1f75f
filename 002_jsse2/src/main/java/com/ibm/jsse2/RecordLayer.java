package com.ibm.jsse2;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/** The hash of the handshake messages sent, which the handshake's Finished message covers. */
final class RecordLayer {

    private final MessageDigest digest;

    RecordLayer(String algorithm) throws NoSuchAlgorithmException {
        digest = MessageDigest.getInstance(algorithm);
    }

    void update(byte[] data, int offset, int length) {
        digest.update(data, offset, length);
    }

    void reset() {
        digest.reset();
    }

    /** The hash so far; it goes on. */
    byte[] digest() {
        try {
            return ((MessageDigest) digest.clone()).digest();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }
}
