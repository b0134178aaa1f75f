/*
 * Stand-in for the platform's Kerberos encrypted data: the JDK's own does the encryption.
 */
package com.ibm.security.krb5;

import sun.security.krb5.internal.crypto.EType;

public class EncryptedData {

    private final sun.security.krb5.EncryptedData data;

    /** Encrypted data received, to be decrypted. */
    public EncryptedData(int encryptionType, Integer keyVersion, byte[] cipherText) {
        data = new sun.security.krb5.EncryptedData(encryptionType, keyVersion, cipherText);
    }

    /** Encrypts the plain text with the key, for that key usage. */
    public EncryptedData(EncryptionKey key, byte[] plainText, int usage) throws KrbException {
        try {
            data = new sun.security.krb5.EncryptedData(key, plainText, usage);
        } catch (sun.security.krb5.KrbException e) {
            throw new KrbException(e);
        }
    }

    public byte[] decrypt(EncryptionKey key, int usage) throws KrbException {
        try {
            return data.decrypt(key, usage);
        } catch (sun.security.krb5.KrbException e) {
            throw new KrbException(e);
        }
    }

    /** The cipher text. */
    public byte[] getBytes() {
        return data.getBytes();
    }

    public int getEType() {
        return data.getEType();
    }

    public static boolean isSupportedEncType(int encryptionType) {
        return EType.isSupported(encryptionType);
    }

    public static String encTypeToString(int encryptionType) {
        return EType.toString(encryptionType);
    }
}
