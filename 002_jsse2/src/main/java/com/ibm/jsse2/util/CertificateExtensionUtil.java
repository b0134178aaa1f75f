package com.ibm.jsse2.util;

import java.io.IOException;
import java.security.cert.X509Certificate;

import sun.security.util.DerValue;

/** Checks of a certificate's extensions. */
final class CertificateExtensionUtil {

    private CertificateExtensionUtil() {
    }

    /**
     * Whether the certificate's extension of that OID can be used: true when
     * it has none, or when its value is one well-formed DER value.
     */
    static boolean checkExtension(X509Certificate certificate, String oid) {
        byte[] value = certificate.getExtensionValue(oid);
        if (value == null) {
            return true;
        }
        try {
            new DerValue(new DerValue(value).getOctetString());
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
