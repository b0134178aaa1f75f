/*
 * Tests KerberosSecret in both directions with a random AES-128 service key. The making
 * constructor builds a 48-byte secret that starts with the client version and encrypts it under
 * the key. The reading constructor takes it from handshake input and decrypts it, keeping a
 * different 48-byte secret when the version check or the decryption fails, while a key of an
 * unknown type fails at once.
 */
package com.ibm.jsse2.krb5;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.Arrays;

import com.ibm.jsse2.ProtocolVersion;
import com.ibm.security.krb5.EncryptedData;
import com.ibm.security.krb5.EncryptionKey;

import org.junit.jupiter.api.Test;

class KerberosSecretTest {

    private final SecureRandom random = new SecureRandom();
    /**
     * One random AES-128 key serves as the service key on both sides.
     */
    private final EncryptionKey serviceKey = new EncryptionKey(random.generateSeed(16), KerberosSecretExample.AES128, null);

    @Test
    void secretIsMadeEncryptedAndDecrypted() throws Exception {
        KerberosSecret made = new KerberosSecret(ProtocolVersion.TLS11, random, serviceKey);
        byte[] secret = made.getSecret();
        // The secret is 48 bytes starting with the client version's bytes, 3.2 for TLS 1.1.
        assertEquals(48, secret.length);
        assertArrayEquals(new byte[] { 3, 2 }, Arrays.copyOf(secret, 2));
        // The encrypted form is plain Kerberos EncryptedData under the service key, decrypted here
        // with key usage 0.
        assertArrayEquals(secret, new EncryptedData(KerberosSecretExample.AES128, null, made.getEncryptedSecret()).decrypt(serviceKey, 0));

        KerberosSecret received = new KerberosSecret(ProtocolVersion.TLS11, ProtocolVersion.TLS11, random,
                KerberosSecretExample.handshakeInput(made.getEncryptedSecret()), serviceKey);
        assertArrayEquals(secret, received.getSecret());
    }

    @Test
    void versionRollbackOrWrongKeyFallsBackToARandomSecret() throws Exception {
        KerberosSecret made = new KerberosSecret(ProtocolVersion.TLS10, random, serviceKey);
        // The secret was made at TLS 1.0 but is read with client version TLS 1.1, so its version
        // bytes do not match and the reader keeps a different secret that still starts with 3.2.
        KerberosSecret rolledBack = new KerberosSecret(ProtocolVersion.TLS11, ProtocolVersion.TLS11, random,
                KerberosSecretExample.handshakeInput(made.getEncryptedSecret()), serviceKey);
        assertFalse(Arrays.equals(made.getSecret(), rolledBack.getSecret()));
        assertArrayEquals(new byte[] { 3, 2 }, Arrays.copyOf(rolledBack.getSecret(), 2));

        // The secret carries the client's version, even above the negotiated one;
        KerberosSecret offeredHigher = new KerberosSecret(ProtocolVersion.TLS12, random, serviceKey);
        KerberosSecret clientVersion = new KerberosSecret(ProtocolVersion.TLS12, ProtocolVersion.TLS11, random,
                KerberosSecretExample.handshakeInput(offeredHigher.getEncryptedSecret()), serviceKey);
        assertArrayEquals(offeredHigher.getSecret(), clientVersion.getSecret());
        // at TLS 1.0 and below the negotiated version is accepted as well.
        ProtocolVersion ssl30 = ProtocolVersion.valueOf((byte) 3, (byte) 0);
        KerberosSecret negotiated = new KerberosSecret(ssl30, random, serviceKey);
        KerberosSecret negotiatedVersion = new KerberosSecret(ProtocolVersion.TLS10, ssl30, random,
                KerberosSecretExample.handshakeInput(negotiated.getEncryptedSecret()), serviceKey);
        assertArrayEquals(negotiated.getSecret(), negotiatedVersion.getSecret());

        EncryptionKey otherKey = new EncryptionKey(random.generateSeed(16), KerberosSecretExample.AES128, null);
        KerberosSecret undecryptable = new KerberosSecret(ProtocolVersion.TLS10, ProtocolVersion.TLS10, random,
                KerberosSecretExample.handshakeInput(made.getEncryptedSecret()), otherKey);
        // Decrypting under another key yields a 48-byte secret of its own instead of an exception.
        assertEquals(48, undecryptable.getSecret().length);
        assertFalse(Arrays.equals(made.getSecret(), undecryptable.getSecret()));

        // A key of encryption type 99 makes the making constructor throw IOException rather than
        // fall back.
        assertThrows(IOException.class, () -> new KerberosSecret(ProtocolVersion.TLS10, random, new EncryptionKey(new byte[8], 99, null)));
    }
}
