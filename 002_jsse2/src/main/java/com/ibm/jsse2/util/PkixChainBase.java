package com.ibm.jsse2.util;

import java.security.AlgorithmConstraints;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Date;

/** Builds and checks certificate chains up to trusted certificates. */
public abstract class PkixChainBase {

    /** The certification path algorithm, such as PKIX. */
    final String type;
    /** The variant of the checks, which names who the chain is checked for. */
    final String variant;
    /** The date the chain is checked at; null for now. */
    volatile Date validationDate;

    PkixChainBase(String type, String variant) {
        this.type = type;
        this.variant = variant;
    }

    public abstract Collection<X509Certificate> getTrustedCertificates();

    /**
     * The chain from the first certificate up to a trusted one, built from
     * the chain given and the other certificates.
     */
    abstract X509Certificate[] buildChain(X509Certificate[] chain, Collection<X509Certificate> otherCertificates,
            AlgorithmConstraints constraints, Object parameter) throws CertificateException;
}
