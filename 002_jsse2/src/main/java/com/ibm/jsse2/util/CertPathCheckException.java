package com.ibm.jsse2.util;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

/** A certificate chain that failed a check, with the reason and the certificate at fault. */
public class CertPathCheckException extends CertificateException {

    private static final long serialVersionUID = 1L;

    public static final int UNSPECIFIED = 0;
    /** A certificate's key usage does not fit what it is used for. */
    public static final int INVALID_USAGE = 1;
    /** No trusted certificate anchors the chain. */
    public static final int NO_TRUSTED_ANCHOR = 2;

    private final int reason;
    private final transient X509Certificate certificate;

    public CertPathCheckException(String message) {
        this(message, UNSPECIFIED, null);
    }

    public CertPathCheckException(String message, Throwable cause) {
        super(message, cause);
        this.reason = UNSPECIFIED;
        this.certificate = null;
    }

    public CertPathCheckException(int reason) {
        this(reason == NO_TRUSTED_ANCHOR ? "no trusted certificate anchors the chain" : "certificate check failed", reason, null);
    }

    public CertPathCheckException(String message, int reason, X509Certificate certificate) {
        super(message);
        this.reason = reason;
        this.certificate = certificate;
    }

    public int getReason() {
        return reason;
    }

    public X509Certificate getCertificate() {
        return certificate;
    }
}
