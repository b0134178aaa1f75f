package com.ibm.jsse2.krb5;

import com.ibm.jsse2.Debug;
import com.ibm.jsse2.DebugConfig;
import com.ibm.jsse2.HandshakeInput;
import com.ibm.jsse2.ProtocolVersion;
import com.ibm.security.krb5.EncryptedData;
import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.KrbException;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.net.ssl.SSLKeyException;

/**
 * Holds a 48-byte secret whose first two bytes carry the protocol version,
 * together with its Kerberos-encrypted form.
 */
final class KerberosSecret {

    /**
     * Secret of 48 bytes; the first two hold the protocol version.
     */
    private byte[] secret;

    /**
     * Secret encrypted with the Kerberos key.
     */
    private byte[] encryptedSecret;

    /**
     * Protocol version used in generating the secret.
     */
    private ProtocolVersion protocolVersion;

    /** Where the protocol version stands in the secret. */
    private static final int VERSION_OFFSET = 0;

    /**
     * Messages for exceptions and debug output.
     */
    private static final String[] strings = new String[] {
        /*  0 */ decodeString(""),
        /*  1 */ decodeString(""),
        /*  2 */ decodeString(""),
        /*  3 */ decodeString(""),
        /*  4 */ decodeString(""),
        /*  5 */ decodeString(""),
        /*  6 */ decodeString(""),
        /*  7 */ decodeString(""),
        /*  8 */ decodeString(""),
    };

    /** Reverses the XOR masking applied to the stored strings. */
    private static String decodeString(String encoded) {
        char[] chars = encoded.toCharArray();
        int i = 0;
        while (i < chars.length) {
            int key;
            switch (i % 5) {
            case 0:
                key = 68;
                break;
            case 1:
                key = 65;
                break;
            case 2:
                key = 12;
                break;
            case 3:
                key = 99;
                break;
            default:
                key = 53;
                break;
            }
            chars[i] = (char) (chars[i] ^ key);
            i++;
        }
        return new String(chars).intern();
    }

    /** Creates a random secret and encrypts it with the given key. */
    KerberosSecret(ProtocolVersion version,
                   SecureRandom random,
                   EncryptionKey serviceKey)
            throws IOException {

        if (!EncryptedData.isSupportedEncType(serviceKey.getEType())) {
            throw new IOException(
                    strings[2] +
                    EncryptedData.encTypeToString(serviceKey.getEType()) +
                    strings[1]);
        }

        this.protocolVersion = version;
        this.secret = generateSecret(random, version);

        EncryptedData encryptedData;

        try {
            encryptedData = new EncryptedData(serviceKey, this.secret, 0);
            this.encryptedSecret = encryptedData.getBytes();
        } catch (KrbException e) {
            SSLKeyException sslKeyException = new SSLKeyException(
                    strings[0]);
            sslKeyException.initCause(e);
            throw sslKeyException;
        }
    }

    /**
     * Decrypts the secret read from the handshake input, falling back to
     * a random secret when it cannot be used.
     */
    KerberosSecret(ProtocolVersion clientVersion,
                   ProtocolVersion negotiatedVersion,
                   SecureRandom random,
                   HandshakeInput input,
                   EncryptionKey serviceKey)
            throws IOException {

        encryptedSecret = input.readBytes();

        if (DebugConfig.debug != null) {
            if (Debug.isOn(strings[4]) &&
                    encryptedSecret != null) {
                Debug.println(
                        System.out,
                        strings[8],
                        this.encryptedSecret);
            }
        }

        if (!EncryptedData.isSupportedEncType(serviceKey.getEType())) {
            throw new IOException(
                    strings[2] +
                    EncryptedData.encTypeToString(serviceKey.getEType()) +
                    strings[1]);
        }

        try {
            EncryptedData encryptedData = new EncryptedData(
                serviceKey.getEType(),
                null,
                encryptedSecret);

            byte[] encodedSecret = encryptedData.decrypt(serviceKey, 0);

            if (DebugConfig.debug != null) {
                if (Debug.isOn(strings[4]) &&
                        encryptedSecret != null) {
                    System.out.println(strings[6]);
                }
            }

            if (encodedSecret.length == 52 &&
                    encryptedData.getEType() == 1) {
                /* Drop trailing filler bytes beyond the 48-byte secret. */
                if (allBytesEqual(encodedSecret, 52, (byte) 4) ||
                        allBytesEqual(encodedSecret, 52, (byte) 0)) {
                    encodedSecret = Arrays.copyOf(encodedSecret, 48);
                }
            } else if (encodedSecret.length == 56 &&
                       encryptedData.getEType() == 3) {
                /* Drop trailing filler bytes beyond the 48-byte secret. */
                if (allBytesEqual(encodedSecret, 56, (byte) 8)) {
                    encodedSecret = Arrays.copyOf(encodedSecret, 48);
                }
            }

            secret = encodedSecret;

            this.protocolVersion = ProtocolVersion.valueOf(
                secret[0],
                secret[1]);

            if (DebugConfig.debug != null) {
                if (Debug.isOn(strings[4])) {
                    System.out.println(strings[7] + protocolVersion);
                }
            }
        }
        catch (Exception e) {
            // If there was a problem decrypting the secret, then
            // clear it so as to force the generation of a random one below.
            secret = null;
            this.protocolVersion = clientVersion;
        }

        /*
         * The secret is replaced by a random one when it is missing, has the
         * wrong length, or carries a version other than the client's one;
         * for client versions up to TLS 1.0 the negotiated version is
         * accepted as well.
         */
        boolean prohibited = (protocolVersion.version != clientVersion.version);
        if (prohibited && clientVersion.version <= ProtocolVersion.TLS10.version) {
            prohibited = (protocolVersion.version != negotiatedVersion.version);
        }

        if (secret == null || secret.length != 48 || prohibited) {

            if (DebugConfig.debug != null) {
                if (Debug.isOn(strings[4])) {
                    System.out.println(strings[3]);
                    if (secret != null) {
                        System.out.println(strings[5]);
                    }
                }
            }
            secret = generateSecret(random, negotiatedVersion);
            this.protocolVersion = negotiatedVersion;
        }
    }

    /**
     * Compares all bytes after the 48th through the {@code end} value
     * with the given value.
     *
     * @param a the array of bytes which should be all equal
     * @param end the ending index
     * @param value the value with which the bytes will be compared
     * @return {@code true} if all bytes after the 48th are equal
     *      to the given value
     */
    private static boolean allBytesEqual(byte[] a, int end, byte value) {
        for (int i = 48; i < end; i++) {
            if (a[i] != value) {
                return false;
            }
        }
        return true;
    }

    /** Creates a random secret without encrypting it. */
    KerberosSecret(ProtocolVersion version,
                   SecureRandom random) {
        this.protocolVersion = version;
        this.secret = generateSecret(random, version);
    }

    /** Generate the random secret. */
    private static byte[] generateSecret(SecureRandom random,
                                         ProtocolVersion version) {
        byte[] secret = new byte[48];
        random.nextBytes(secret);
        secret[VERSION_OFFSET] = version.major;
        secret[VERSION_OFFSET + 1] = version.minor;
        return secret;
    }

    /** Return the secret as a byte array. */
    byte[] getSecret() {
        return secret;
    }

    /** Return the encrypted secret as a byte array. */
    byte[] getEncryptedSecret() {
        return encryptedSecret;
    }
}
