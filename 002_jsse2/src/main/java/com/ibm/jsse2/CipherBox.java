package com.ibm.jsse2;

import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;

import javax.crypto.Mac;
import javax.crypto.SecretKey;

/**
 * The record MAC: an HMAC over the sequence number, content type, protocol
 * version, length and data of each record.
 */
final class CipherBox {

    private final ProtocolVersion version;
    private final Mac mac;
    private final SequenceCounter sequence = new SequenceCounter();

    /** algorithm is a JCE MAC name, such as HmacSHA1. */
    CipherBox(ProtocolVersion version, String algorithm, SecretKey key) throws GeneralSecurityException {
        this.version = version;
        this.mac = Mac.getInstance(algorithm);
        mac.init(key);
    }

    int macSize() {
        return mac.getMacLength();
    }

    int length() {
        return macSize();
    }

    /** The bytes one hash block of the MAC holds: 128 for the SHA-384 and SHA-512 HMACs, else 64. */
    int hashBlockSize() {
        return mac.getAlgorithm().matches("(?i).*SHA-?(384|512)") ? 128 : 64;
    }

    /**
     * The MAC of the buffer's remaining bytes, which it consumes. A MAC
     * computed only for timing leaves the sequence number alone.
     */
    byte[] compute(byte type, ByteBuffer data, boolean timingOnly) {
        header(type, data.remaining());
        mac.update(data);
        return finish(timingOnly);
    }

    byte[] compute(byte type, byte[] data, int offset, int length, boolean timingOnly) {
        header(type, length);
        mac.update(data, offset, length);
        return finish(timingOnly);
    }

    private void header(byte type, int length) {
        mac.update(sequence.getBytes());
        mac.update(new byte[] { type, version.major, version.minor, (byte) (length >> 8), (byte) length });
    }

    private byte[] finish(boolean timingOnly) {
        if (!timingOnly) {
            sequence.increment();
        }
        return mac.doFinal();
    }
}
