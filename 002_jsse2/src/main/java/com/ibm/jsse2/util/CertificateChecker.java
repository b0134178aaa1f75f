/*
 * Checks an X509Certificate against the usage chosen when the checker is made with create.
 * validate picks one of four checks, or none, based on that usage. Each check tests KeyUsage bits,
 * the extended key usages and, for some checks, an extension through CertificateExtensionUtil. It
 * then removes the critical extension OIDs it has handled from the set and fails if any are left.
 * A failed test throws CertPathCheckException with INVALID_USAGE; an unknown usage or purpose
 * throws a plain CertificateException. The static block builds every OID, message and purpose list
 * by passing an encoded literal through xorChars and then decodeString.
 */
package com.ibm.jsse2.util;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * Checks that a certificate's key usage, extended key usage and
 * extensions fit the usage it is checked for.
 */
class CertificateChecker {

    /** Extension removed from the critical set by every check. */
    private final static String handledExtensionOid;
    /** First extended key usage accepted by the purpose check. */
    private final static String firstPurposeUsageOid;
    /** Extended key usage required by the CA check. */
    private final static String caExtendedUsageOid;
    /** Extended key usage required by the endpoint check. */
    private final static String endpointExtendedUsageOid;
    /** Extended key usage required by the extended usage check. */
    private final static String extendedCheckUsageOid;
    /** Extended key usage accepted in place of any requested one. */
    private final static String alwaysAcceptedUsageOid;
    /** Third extended key usage accepted by the purpose check. */
    private final static String thirdPurposeUsageOid;
    /** Second extended key usage accepted by the purpose check. */
    private final static String secondPurposeUsageOid;
    /** Decoded but not used by any check. */
    @SuppressWarnings("unused")
    private final static String unusedOid;
    /** Extension verified by the CA check. */
    private final static String caExtensionOid;
    /** Extension verified by the purpose check. */
    private final static String purposeExtensionOid;
    /** Extension verified by the endpoint check. */
    private final static String endpointExtensionOid;


    /** Bit 0 of KeyUsage is digitalSignature. */
    private final static int DIGITAL_SIGNATURE_BIT = 0;

    /** Bit 2 of KeyUsage is keyEncipherment. */
    private final static int KEY_ENCIPHERMENT_BIT = 2;

    /** Bit 4 of KeyUsage is keyAgreement. */
    private final static int KEY_AGREEMENT_BIT = 4;

    /** Purposes that need the digitalSignature bit. */
    private final static Collection<String> signingPurposes;

    /** Purposes that need the keyEncipherment bit. */
    private final static Collection<String> keyEnciphermentPurposes;

    /** Purposes that need the keyAgreement bit. */
    private final static Collection<String> keyAgreementPurposes;

    /** The usage of the certificate being checked. */
    private final String usage;

    /** Label given at creation; not used by the checks. */
    private final String label;

    /** Usage names and exception messages. */
    private final static String[] strings;

    static {
        // Each static final field is assigned exactly once, here, before any instance exists, so
        // the checks always see decoded values. Every value goes through xorChars first, because
        // decodeString takes the char array that xorChars returns.
        endpointExtensionOid = decodeString(xorChars(""));
        firstPurposeUsageOid = decodeString(xorChars(""));
        caExtensionOid = decodeString(xorChars(""));
        purposeExtensionOid = decodeString(xorChars(""));
        handledExtensionOid = decodeString(xorChars(""));
        extendedCheckUsageOid = decodeString(xorChars(""));
        unusedOid = decodeString(xorChars(""));
        caExtendedUsageOid = decodeString(xorChars(""));
        thirdPurposeUsageOid = decodeString(xorChars(""));
        secondPurposeUsageOid = decodeString(xorChars(""));
        endpointExtendedUsageOid = decodeString(xorChars(""));
        alwaysAcceptedUsageOid = decodeString(xorChars(""));
        // validate and the check methods refer to these messages and usage names only by index, so
        // inserting or reordering entries changes which usage maps to which check and which
        // message is thrown.
        strings = new String[] {
            /*  0 */ decodeString(xorChars("")),
            /*  1 */ decodeString(xorChars("")),
            /*  2 */ decodeString(xorChars("")),
            /*  3 */ decodeString(xorChars("")),
            /*  4 */ decodeString(xorChars("")),
            /*  5 */ decodeString(xorChars("")),
            /*  6 */ decodeString(xorChars("")),
            /*  7 */ decodeString(xorChars("")),
            /*  8 */ decodeString(xorChars("")),
            /*  9 */ decodeString(xorChars("")),
            /* 10 */ decodeString(xorChars("")),
            /* 11 */ decodeString(xorChars("")),
            /* 12 */ decodeString(xorChars("")),
            /* 13 */ decodeString(xorChars("")),
            /* 14 */ decodeString(xorChars("")),
            /* 15 */ decodeString(xorChars("")),
            /* 16 */ decodeString(xorChars("")),
            /* 17 */ decodeString(xorChars("")),
            /* 18 */ decodeString(xorChars("")),
            /* 19 */ decodeString(xorChars("")),
            /* 20 */ decodeString(xorChars("")),
            /* 21 */ decodeString(xorChars("")),
            /* 22 */ decodeString(xorChars("")),
        };
        // The three purpose lists come from Arrays.asList, so they are fixed-size. checkPurpose
        // only calls contains on them, and it checks them in a set order.
        signingPurposes = Arrays.asList(new String[] {
            decodeString(xorChars("")),
            decodeString(xorChars("")),
            decodeString(xorChars("")),
            decodeString(xorChars("")),
            decodeString(xorChars("")),
            decodeString(xorChars(""))
        });
        keyEnciphermentPurposes = Arrays.asList(new String[] {
            decodeString(xorChars("")),
        });
        keyAgreementPurposes = Arrays.asList(new String[] {
            decodeString(xorChars("")),
            decodeString(xorChars("")),
            decodeString(xorChars("")),
            decodeString(xorChars("")),
        });
    }

    /**
     * The label is stored but none of the checks read it; the result depends only on usage and the
     * certificate.
     */
    private CertificateChecker(String host, String usage) {
        this.label = host;
        this.usage = usage;
    }

    /**
     * Factory for a checker; the usage given here decides, on every later validate call, which
     * check runs.
     */
    static CertificateChecker create(String host, String usage) {
        return new CertificateChecker(host, usage);
    }

    /**
     * Validates a certificate.
     *
     * @param certificate the certificate being validated
     * @param cipherSuite the purpose name used by the purpose check
     * @throws CertificateException if the certificate is not valid
     */
    void validate(X509Certificate certificate, Object cipherSuite)
        throws CertificateException {

        // The usage is compared against each name in turn with equals, so it must be non-null. The
        // usage equal to strings[17] accepts any certificate. Three different usages share
        // checkEndpoint, which treats strings[19] specially. Any other value throws strings[13]
        // followed by the usage.
        if (usage.equals(strings[17])) {
            // nothing to do
        } else if (usage.equals(strings[18])) {
            // For this usage the second argument must be a String naming a purpose found in one of
            // the three purpose lists; a non-String argument fails the cast with
            // ClassCastException.
            checkPurpose(certificate, (String) cipherSuite);
        } else if (usage.equals(strings[16])) {
            checkCaCertificate(certificate);
        } else if (usage.equals(strings[14])) {
            checkEndpoint(certificate);
        } else if (usage.equals(strings[19])) {
            checkEndpoint(certificate);
        } else if (usage.equals(strings[20])) {
            checkEndpoint(certificate);
        } else if (usage.equals(strings[15])) {
            checkExtendedUsage(certificate);
        } else {
            throw new CertificateException(strings[13] + usage);
        }
    }


    /**
     * A null from getCriticalExtensionOIDs means the certificate has no critical extensions.
     * Swapping in an empty set lets the remove and isEmpty calls later on run without null checks.
     */
    private Set<String> getCriticalExtensions(X509Certificate certificate) {

        Set<String> criticalExtensions = certificate.getCriticalExtensionOIDs();
        if (criticalExtensions == null) {
            criticalExtensions = Collections.emptySet();
        }
        return criticalExtensions;
    }

    private void removeKnownCritical(Set<String> criticalExtensions)
            throws CertificateException {

        // strings[5] is removed by every check. Any OID still in the set after that makes the
        // certificate fail, and the message lists the remaining OIDs.
        criticalExtensions.remove(strings[5]);
        if (!criticalExtensions.isEmpty()) {
            throw new CertificateException("unhandled critical extensions " + criticalExtensions);
        }
    }


    private boolean hasExtendedKeyUsage(X509Certificate certificate,
            Set<String> criticalExtensions,
            String usage) throws CertificateException {

        // A null list means the certificate has no extended key usage extension, so every
        // requested usage is accepted.
        List<String> extendedKeyUsage = certificate.getExtendedKeyUsage();
        if (extendedKeyUsage == null) {
            // Accept as valid if no extended key usage is specified.
            return true;
        }

        // A match passes, either on the requested OID or on alwaysAcceptedUsageOid. For example, a
        // list holding only some other OID X, queried for Y, returns false unless
        // alwaysAcceptedUsageOid is also in the list.
        if (extendedKeyUsage.contains(usage) ||
            extendedKeyUsage.contains(alwaysAcceptedUsageOid)) {
            return true;
        }
        return false;
    }

    private boolean hasKeyUsage(X509Certificate certificate, int bit)
            throws CertificateException {
        // A null array means there is no KeyUsage extension, so any bit is accepted. An array too
        // short to hold the bit counts as the bit not being set; for example, length 3 queried for
        // bit 4 (keyAgreement) returns false.
        boolean[] keyUsage = certificate.getKeyUsage();
        if (keyUsage == null) {
            return true;
        }

        if (keyUsage.length > bit) {
            return keyUsage[bit];
        }
        return false;
    }

    /**
     * Tests run in a fixed order: first the digitalSignature bit, then extended key usage
     * caExtendedUsageOid, then extension caExtensionOid. The message thrown therefore names the
     * first requirement that fails.
     */
    private void checkCaCertificate(X509Certificate certificate) throws CertificateException {
        Set<String> criticalExtensions = getCriticalExtensions(certificate);

        if (!hasKeyUsage(certificate, DIGITAL_SIGNATURE_BIT)) {
            throw new CertPathCheckException(
                    strings[2],
                    CertPathCheckException.INVALID_USAGE, certificate);
        }

        if (!hasExtendedKeyUsage(certificate, criticalExtensions, caExtendedUsageOid)) {
            throw new CertPathCheckException(
                    strings[3],
                    CertPathCheckException.INVALID_USAGE, certificate);
        }

        if (!CertificateExtensionUtil.checkExtension(certificate, caExtensionOid)) {
            throw new CertPathCheckException(
                    strings[0],
                    CertPathCheckException.INVALID_USAGE, certificate);
        }

        // Clears the critical OIDs this check has handled, so that only OIDs no check handles are
        // left for removeKnownCritical to reject.
        criticalExtensions.remove(strings[1]);
        criticalExtensions.remove(handledExtensionOid);
        criticalExtensions.remove(strings[4]);
        removeKnownCritical(criticalExtensions);
    }


    private void checkPurpose(X509Certificate certificate,
            String usage) throws CertificateException {

        Set<String> criticalExtensions = getCriticalExtensions(certificate);

        // The first list containing the purpose decides which KeyUsage bit is required. A purpose
        // found in none of the lists is rejected with strings[10] before any extended key usage or
        // extension test runs.
        if (keyEnciphermentPurposes.contains(usage)) {
            if (!hasKeyUsage(certificate, KEY_ENCIPHERMENT_BIT)) {
                throw new CertPathCheckException(
                        strings[9],
                        CertPathCheckException.INVALID_USAGE, certificate);
            }
        } else if (signingPurposes.contains(usage)) {
            if (!hasKeyUsage(certificate, DIGITAL_SIGNATURE_BIT)) {
                throw new CertPathCheckException(
                        strings[2],
                        CertPathCheckException.INVALID_USAGE, certificate);
            }
        } else if (keyAgreementPurposes.contains(usage)) {
            if (!hasKeyUsage(certificate, KEY_AGREEMENT_BIT)) {
                throw new CertPathCheckException(
                        strings[7],
                        CertPathCheckException.INVALID_USAGE, certificate);
            }
        } else {
            throw new CertificateException(strings[10] + usage);
        }

        // The certificate passes if any one of the three OIDs is accepted. Because
        // hasExtendedKeyUsage accepts a certificate that has no extended key usage list, such a
        // certificate passes here.
        if (!hasExtendedKeyUsage(certificate, criticalExtensions, firstPurposeUsageOid) &&
            !hasExtendedKeyUsage(certificate, criticalExtensions, secondPurposeUsageOid) &&
            !hasExtendedKeyUsage(certificate, criticalExtensions, thirdPurposeUsageOid)) {
            throw new CertPathCheckException(
                    strings[8],
                    CertPathCheckException.INVALID_USAGE, certificate);
        }

        // The extension test comes only after the key usage tests pass, so strings[6] is thrown
        // only for certificates with suitable usages.
        if (!CertificateExtensionUtil.checkExtension(certificate, purposeExtensionOid)) {
            throw new CertPathCheckException(
                    strings[6],
                    CertPathCheckException.INVALID_USAGE, certificate);
        }

        criticalExtensions.remove(strings[1]);
        criticalExtensions.remove(handledExtensionOid);
        criticalExtensions.remove(strings[4]);
        removeKnownCritical(criticalExtensions);
    }


    /**
     * Shared by three usages. All of them need the digitalSignature bit and extended key usage
     * endpointExtendedUsageOid.
     */
    private void checkEndpoint(X509Certificate certificate) throws CertificateException {

        Set<String> criticalExtensions = getCriticalExtensions(certificate);

        if (!hasKeyUsage(certificate, DIGITAL_SIGNATURE_BIT)) {
            throw new CertPathCheckException(
                    strings[2],
                    CertPathCheckException.INVALID_USAGE, certificate);
        }

        if (!hasExtendedKeyUsage(certificate, criticalExtensions, endpointExtendedUsageOid)) {
            throw new CertPathCheckException(
                    strings[21],
                    CertPathCheckException.INVALID_USAGE, certificate);
        }

        // For the usage strings[19], the extension test is skipped and strings[4] is left in the
        // critical set. A certificate that marks that OID critical therefore fails in
        // removeKnownCritical for this usage only.
        if (!usage.equals(strings[19])) {
            if (!CertificateExtensionUtil.checkExtension(certificate, endpointExtensionOid)) {
                throw new CertPathCheckException(
                        strings[22],
                        CertPathCheckException.INVALID_USAGE, certificate);
            }

            criticalExtensions.remove(strings[4]);
        }

        criticalExtensions.remove(strings[1]);
        criticalExtensions.remove(handledExtensionOid);
        removeKnownCritical(criticalExtensions);
    }


    private void checkExtendedUsage(X509Certificate certificate)
            throws CertificateException {

        Set<String> criticalExtensions = getCriticalExtensions(certificate);

        if (!hasKeyUsage(certificate, DIGITAL_SIGNATURE_BIT)) {
            throw new CertPathCheckException(
                    strings[2],
                    CertPathCheckException.INVALID_USAGE, certificate);
        }

        // Unlike the other checks, this one rejects a certificate that has no extended key usage
        // list. It must test for that here, because hasExtendedKeyUsage would accept the null
        // list.
        List<String> extendedKeyUsage = certificate.getExtendedKeyUsage();
        if (extendedKeyUsage == null) {
            throw new CertPathCheckException(
                    strings[11],
                    CertPathCheckException.INVALID_USAGE, certificate);
        } else {
            if (!hasExtendedKeyUsage(certificate, criticalExtensions, extendedCheckUsageOid)) {
                throw new CertPathCheckException(
                        strings[12],
                        CertPathCheckException.INVALID_USAGE, certificate);
            }
        }

        criticalExtensions.remove(strings[1]);
        criticalExtensions.remove(handledExtensionOid);
        removeKnownCritical(criticalExtensions);
    }

    /** First decoding step: masks the only character of a short string. */
    private static char[] xorChars(String enc) {
      // Only a one-character input is changed, by XOR with 0x10; longer or empty inputs come back
      // as the same characters.
      char[] c = enc.toCharArray();
      if (c.length == 1) {
        c[0] ^= 0x10;
      }
      return c;
    }

    /** Second decoding step: reverses the cyclic XOR mask. */
    private static String decodeString(char[] chars) {
        // The key cycles with the index modulo 5. For example, index 7 gives 7 % 5 = 2 and uses
        // key3 (91). XOR reverses itself, and intern makes equal results share one String
        // instance.
        int key1 = 14, key2 = 3, key3 = 91, key4 = 51, key5 = 16;
        for (int i = 0; i < chars.length; i++) {
            switch (i % 5) {
            case 0:
                chars[i] ^= key1;
                break;
            case 1:
                chars[i] ^= key2;
                break;
            case 2:
                chars[i] ^= key3;
                break;
            case 3:
                chars[i] ^= key4;
                break;
            default:
                chars[i] ^= key5;
                break;
            }
        }
        return new String(chars).intern();
    }


}
