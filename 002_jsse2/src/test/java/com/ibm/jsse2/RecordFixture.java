/*
 * Holds one AES key, HMAC-SHA1 key and IV together with a ConnectionState whose output lands in an
 * in-memory wire, so a test can write records with one cipher and MAC and read them back with
 * fresh ones made from the same secrets.
 */
package com.ibm.jsse2;

import java.io.ByteArrayOutputStream;
import java.security.SecureRandom;

import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/** Keys and record-layer parts for one protocol version, shared by the writing and the reading side. */
final class RecordFixture {
    final SecureRandom random = new SecureRandom();
    final SecretKey key = new SecretKeySpec(random.generateSeed(16), "AES");
    final SecretKey macKey = new SecretKeySpec(random.generateSeed(20), "HmacSHA1");
    final IvParameterSpec iv = new IvParameterSpec(random.generateSeed(16));
    final ProtocolVersion version;
    final ByteArrayOutputStream wire = new ByteArrayOutputStream();
    /**
     * Everything this state sends, through writeRecord or state.output, piles up in wire in the
     * order written.
     */
    final ConnectionState state = new ConnectionState(new SocketOutput(wire));

    RecordFixture(ProtocolVersion version) {
        this.version = version;
    }

    /**
     * Each call starts a new cipher from the same key and IV; false gives the decrypting side.
     */
    RecordCipher cipher(boolean encrypt) throws Exception {
        return RecordCipher.create(version, CipherSuites.AES_128_CBC, key, iv, random, encrypt);
    }

    CipherBox mac() throws Exception {
        return new CipherBox(version, "HmacSHA1", macKey);
    }

    /** An alert or change-cipher-spec record written through EncryptingRecordOutput's handshake path. */
    void writeRecord(byte type, byte[] data, CipherBox mac, RecordCipher cipher) throws Exception {
        EncryptingRecordOutput out = new EncryptingRecordOutput(type, state);
        out.setVersion(version);
        out.write(data);
        out.writeHandshakeRecord(mac, cipher);
    }
}
