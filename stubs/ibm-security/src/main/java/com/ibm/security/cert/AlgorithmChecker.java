/*
 * Stand-in for the platform's certificate path checker of algorithms: each certificate's
 * signature algorithm and public key must be permitted by the constraints.
 */
package com.ibm.security.cert;

import java.security.AlgorithmConstraints;
import java.security.CryptoPrimitive;
import java.security.cert.CertPathValidatorException;
import java.security.cert.Certificate;
import java.security.cert.PKIXCertPathChecker;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.EnumSet;
import java.util.Set;

/**
 * Checks each certificate on its own, with no state kept between calls: its signature algorithm
 * name, then its public key, must pass the constraints for signatures, or a
 * CertPathValidatorException names what failed.
 */
public class AlgorithmChecker extends PKIXCertPathChecker {

    private static final Set<CryptoPrimitive> SIGNATURE = EnumSet.of(CryptoPrimitive.SIGNATURE);

    private final AlgorithmConstraints constraints;

    public AlgorithmChecker(AlgorithmConstraints constraints) {
        this.constraints = constraints;
    }

    @Override
    public void init(boolean forward) {
    }

    @Override
    public boolean isForwardCheckingSupported() {
        return true;
    }

    @Override
    public Set<String> getSupportedExtensions() {
        return null;
    }

    @Override
    public void check(Certificate certificate, Collection<String> unresolvedCriticalExtensions)
            throws CertPathValidatorException {
        X509Certificate cert = (X509Certificate) certificate;
        if (!constraints.permits(SIGNATURE, cert.getSigAlgName(), null)) {
            throw new CertPathValidatorException("signature algorithm not permitted: " + cert.getSigAlgName());
        }
        if (!constraints.permits(SIGNATURE, cert.getPublicKey())) {
            throw new CertPathValidatorException("public key not permitted: " + cert.getPublicKey().getAlgorithm());
        }
    }
}
