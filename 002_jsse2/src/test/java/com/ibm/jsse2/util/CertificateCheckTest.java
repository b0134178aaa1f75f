/*
 * Runs CertificateChecker and PkixChainBuilder against a self-signed certificate made on the fly.
 */
package com.ibm.jsse2.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.security.cert.CertificateException;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

import sun.security.tools.keytool.CertAndKeyGen;
import sun.security.x509.X500Name;

/** What the certificate checks do while their hidden strings (usage names, provider names) are empty. */
class CertificateCheckTest {

    private static X509Certificate selfSigned() throws Exception {
        CertAndKeyGen gen = new CertAndKeyGen("EC", "SHA256withECDSA");
        gen.generate(256);
        // An EC 256-bit key signed with SHA256withECDSA, valid for 3600 seconds, one hour.
        return gen.getSelfCertificate(new X500Name("CN=test"), 3600);
    }

    @Test
    void validateAcceptsOnlyTheUsageNamedByTheEmptyString() throws Exception {
        X509Certificate cert = selfSigned();
        // validate accepts a null second argument here without failing.
        CertificateChecker.create("host", "").validate(cert, null);
        CertificateException e = assertThrows(CertificateException.class,
                () -> CertificateChecker.create("host", "tls-server").validate(cert, "RSA"));
        // The rejection's message is the usage string the checker was created with.
        assertEquals("tls-server", e.getMessage());
    }

    @Test
    void chainBuilderCannotBeMadeWithoutItsProviderName() throws Exception {
        List<X509Certificate> trusted = Collections.singletonList(selfSigned());
        assertThrows(IllegalArgumentException.class, () -> new PkixChainBuilder("", trusted));
        // The parameters hold the same certificate as their only trust anchor, with no name
        // constraints.
        PKIXBuilderParameters params = new PKIXBuilderParameters(Collections.singleton(new TrustAnchor(trusted.get(0), null)), null);
        // Both constructors, one taking a certificate list and one taking PKIXBuilderParameters,
        // throw IllegalArgumentException for the same first argument.
        assertThrows(IllegalArgumentException.class, () -> new PkixChainBuilder("", params));
    }
}
