/*
 * The Kerberos part of the example (com.ibm.jsse2.RecordLayerExample): a premaster secret made
 * with an AES service key and decrypted back.
 */
package com.ibm.jsse2.krb5;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.security.SecureRandom;
import java.util.Arrays;

import com.ibm.jsse2.HandshakeInput;
import com.ibm.jsse2.ProtocolVersion;
import com.ibm.security.krb5.EncryptionKey;

public final class KerberosSecretExample {

    /** Kerberos encryption type aes128-cts-hmac-sha1-96. */
    static final int AES128 = 17;

    private KerberosSecretExample() {
    }

    public static void run(SecureRandom random) throws Exception {
        EncryptionKey serviceKey = new EncryptionKey(random.generateSeed(16), AES128, null);
        KerberosSecret made = new KerberosSecret(ProtocolVersion.TLS10, random, serviceKey);
        KerberosSecret received = new KerberosSecret(ProtocolVersion.TLS10, ProtocolVersion.TLS10, random,
                handshakeInput(made.getEncryptedSecret()), serviceKey);
        System.out.println("Kerberos secret: " + made.getEncryptedSecret().length + " bytes encrypted, decrypted "
                + (Arrays.equals(made.getSecret(), received.getSecret()) ? "to the same secret" : "to another secret"));
    }

    /** The encrypted secret as the handshake carries it, after its two-byte length. */
    static HandshakeInput handshakeInput(byte[] encrypted) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(encrypted.length);
        out.write(encrypted);
        return new HandshakeInput(new ByteArrayInputStream(bytes.toByteArray()));
    }
}
