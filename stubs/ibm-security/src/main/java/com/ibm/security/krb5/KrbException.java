/*
 * Stand-in for the platform's Kerberos exception.
 */
package com.ibm.security.krb5;

public class KrbException extends Exception {

    private static final long serialVersionUID = 1L;

    public KrbException(Throwable cause) {
        super(cause);
    }
}
