/*
 * Stand-in for the platform's Kerberos encryption key: the JDK's own.
 */
package com.ibm.security.krb5;

public class EncryptionKey extends sun.security.krb5.EncryptionKey {

    public EncryptionKey(byte[] keyValue, int encryptionType, Integer keyVersion) {
        super(keyValue, encryptionType, keyVersion);
    }
}
