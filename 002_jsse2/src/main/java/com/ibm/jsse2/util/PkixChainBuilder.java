/*
 * Builds and validates X.509 certificate chains against a fixed set of trusted certificates, using
 * the JDK PKIX validator and builder. Each instance is configured once from either a
 * trusted-certificate collection or ready-made PKIXBuilderParameters, and it indexes the trusted
 * public keys by subject name. buildChain then copies the shared parameters and walks the peer's
 * chain. It picks one route: a single trusted leaf, validation of the untrusted prefix, validation
 * of the whole chain, or a full path build from a cert store. Both validatePath and buildPath
 * append the trust anchor's certificate to the returned path.
 */
package com.ibm.jsse2.util;

import com.ibm.security.cert.AlgorithmChecker;

import java.security.AccessController;
import java.security.AlgorithmConstraints;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.cert.CertPath;
import java.security.cert.CertPathBuilder;
import java.security.cert.CertPathValidator;
import java.security.cert.CertStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.PKIXCertPathBuilderResult;
import java.security.cert.PKIXCertPathValidatorResult;
import java.security.cert.TrustAnchor;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.security.auth.x500.X500Principal;

import sun.security.action.GetBooleanAction;

public final class PkixChainBuilder
   extends PkixChainBase
{
    /**
     * Revocation setting read once per class load; configureRevocation applies it to two variants
     * only.
     */
    private static final boolean revocationCheckEnabled;
    private static final boolean allowTrustAnchorFallback = true;
    /**
     * Exact-match trust lookup; when the constructor receives a Set it is shared with the caller
     * rather than copied.
     */
    private final Set<X509Certificate> trustedCertificates;
    private final PKIXBuilderParameters params;
    /**
     * Number of certificates handed to the most recent validatePath call, excluding the anchor;
     * stays -1 until then, and buildPath never updates it.
     */
    private int pathLength = -1;
    /**
     * Several keys per subject let a certificate that differs from the stored one still count as
     * trusted when its subject and key match a trusted entry.
     */
    private final Map<X500Principal, List<PublicKey>> keysBySubject;
    private final CertificateFactory certFactory;
    /**
     * Stricter mode: signatures are checked before a subject match is accepted, and the
     * no-path-builder fallback in buildChain is used.
     */
    private final boolean verifySignatures;
    private static final String[] STRINGS;

    static {
        String[] encoded = new String[] { "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "" };
        String[] s = new String[encoded.length];
        for (int i = 0; i < encoded.length; i++) {
            s[i] = decode(encoded[i]);
        }
        STRINGS = s;
        // GetBooleanAction yields false when the system property is absent; it runs privileged so
        // the read works under a security manager.
        revocationCheckEnabled = AccessController.doPrivileged(new GetBooleanAction(STRINGS[15]));
    }

    // Reverses the per-character XOR applied to the string table; results are interned for identity comparisons.
    private static String decode(final String encoded) {
        final char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int mask;
            switch (i % 5) {
                case 0:
                    mask = 99;
                    break;
                case 1:
                    mask = 68;
                    break;
                case 2:
                    mask = 108;
                    break;
                case 3:
                    mask = 38;
                    break;
                default:
                    mask = 15;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        return new String(chars).intern();
    }
    
    PkixChainBuilder(final String variant, final Collection<X509Certificate> trustedCerts) {
        super(STRINGS[2], variant);
        if (trustedCerts instanceof Set) {
            this.trustedCertificates = (Set<X509Certificate>) trustedCerts;
        }
        else {
            this.trustedCertificates = new HashSet<X509Certificate>(trustedCerts);
        }
        // Anchors carry no name constraints; an empty trusted set makes the PKIXBuilderParameters
        // constructor throw, which is rethrown unchecked.
        final Set<TrustAnchor> anchors = new HashSet<TrustAnchor>();
        for (final X509Certificate cert : trustedCerts) {
            anchors.add(new TrustAnchor(cert, null));
        }
        try {
            this.params = new PKIXBuilderParameters(anchors, null);
        }
        catch (InvalidAlgorithmParameterException ex) {
            throw new RuntimeException(STRINGS[6] + ex.toString(), ex);
        }
        // Only this constructor adjusts revocation; the other keeps whatever the caller's
        // parameters already specify.
        this.configureRevocation(variant);
        this.keysBySubject = new HashMap<X500Principal, List<PublicKey>>();
        // Groups public keys by subject, so two trusted certificates with the same subject end up
        // in one list.
        for (final X509Certificate x509Certificate : trustedCerts) {
            final X500Principal subjectX500Principal = x509Certificate.getSubjectX500Principal();
            List<PublicKey> keys;
            if (this.keysBySubject.containsKey(subjectX500Principal)) {
                keys = this.keysBySubject.get(subjectX500Principal);
            }
            else {
                keys = new ArrayList<PublicKey>();
                this.keysBySubject.put(subjectX500Principal, keys);
            }
            keys.add(x509Certificate.getPublicKey());
        }
        try {
            this.certFactory = CertificateFactory.getInstance(STRINGS[8], STRINGS[7]);
        }
        catch (CertificateException ex) {
            throw new RuntimeException(STRINGS[4], ex);
        }
        catch (NoSuchProviderException ex) {
            throw new RuntimeException(STRINGS[3], ex);
        }
        // Signature checking is on for exactly one variant, decided here and fixed for the
        // instance's lifetime.
        this.verifySignatures = variant.equals(STRINGS[5]);
    }
    
    PkixChainBuilder(final String variant, final PKIXBuilderParameters pkixBuilderParameters) {
        super(STRINGS[2], variant);
        this.trustedCertificates = new HashSet<X509Certificate>();
        // Anchors given only as name plus key have no certificate; they are left out of the quick
        // lookups but still count inside params for the PKIX engines.
        for (final TrustAnchor anchor : pkixBuilderParameters.getTrustAnchors()) {
            final X509Certificate trustedCert = anchor.getTrustedCert();
            if (trustedCert != null) {
                this.trustedCertificates.add(trustedCert);
            }
        }
        this.params = pkixBuilderParameters;
        this.keysBySubject = new HashMap<X500Principal, List<PublicKey>>();
        for (final X509Certificate x509Certificate : this.trustedCertificates) {
            final X500Principal subjectX500Principal = x509Certificate.getSubjectX500Principal();
            List<PublicKey> keys;
            if (this.keysBySubject.containsKey(subjectX500Principal)) {
                keys = this.keysBySubject.get(subjectX500Principal);
            }
            else {
                keys = new ArrayList<PublicKey>();
                this.keysBySubject.put(subjectX500Principal, keys);
            }
            keys.add(x509Certificate.getPublicKey());
        }
        try {
            this.certFactory = CertificateFactory.getInstance(STRINGS[8], STRINGS[7]);
        }
        catch (CertificateException ex) {
            throw new RuntimeException(STRINGS[4], ex);
        }
        catch (NoSuchProviderException ex2) {
            throw new RuntimeException(STRINGS[3], ex2);
        }
        this.verifySignatures = variant.equals(STRINGS[5]);
    }
    
    @Override
    public Collection<X509Certificate> getTrustedCertificates() {
        return this.trustedCertificates;
    }
    
    public int getPathLength() {
        return this.pathLength;
    }
    
    private void configureRevocation(final String variant) {
        // Identity comparison works for the table entries because decode interns them.
        if (variant == STRINGS[14] || variant == STRINGS[13]) {
            this.params.setRevocationEnabled(revocationCheckEnabled);
        }
        else {
            this.params.setRevocationEnabled(false);
        }
    }
    
    public PKIXBuilderParameters getParams() {
        return this.params;
    }
    
    @Override
    X509Certificate[] buildChain(final X509Certificate[] chain, final Collection<X509Certificate> otherCertificates, final AlgorithmConstraints algorithmConstraints, final Object parameter) throws CertificateException {
        // A null or empty chain is rejected before any work is done.
        if (chain == null || chain.length == 0) {
            throw new CertificateException(STRINGS[11]);
        }
        // The copy keeps the checker, cert stores, target constraints, date and anchors added
        // later in this call off the shared params.
        final PKIXBuilderParameters pkixBuilderParameters = (PKIXBuilderParameters)this.params.clone();
        X500Principal previousIssuer = null;
        if (algorithmConstraints != null) {
            pkixBuilderParameters.addCertPathChecker(new AlgorithmChecker(algorithmConstraints));
        }
        // Example: [leaf, intermediate, root] with root trusted. The leaf and intermediate are
        // untrusted, and each subject matches the previous issuer. At i=2 the root is found, so
        // [leaf, intermediate] is validated with the root acting as anchor.
        for (int i = 0; i < chain.length; ++i) {
            final X509Certificate x509Certificate = chain[i];
            final X500Principal subject = x509Certificate.getSubjectX500Principal();
            // A break in the subject/issuer links means the chain is unordered or incomplete, so
            // ordering is left to the path builder.
            if (i != 0 && !subject.equals(previousIssuer)) {
                return this.buildPath(chain, otherCertificates, pkixBuilderParameters);
            }
            if (this.trustedCertificates.contains(x509Certificate) || (this.keysBySubject.containsKey(subject) && this.keysBySubject.get(subject).contains(x509Certificate.getPublicKey()))) {
                // A trusted leaf needs no validation and is returned alone.
                if (i == 0) {
                    return new X509Certificate[] { chain[0] };
                }
                final X509Certificate[] untrustedPart = new X509Certificate[i];
                System.arraycopy(chain, 0, untrustedPart, 0, i);
                return this.validatePath(untrustedPart, pkixBuilderParameters);
            }
            else {
                previousIssuer = x509Certificate.getIssuerX500Principal();
            }
        }
        final X509Certificate last = chain[chain.length - 1];
        final X500Principal issuerX500Principal = last.getIssuerX500Principal();
        // No member is trusted, but the last certificate's issuer is a trusted subject; the whole
        // chain is then validated. Without signature checking, the subject match alone is enough.
        if (this.keysBySubject.containsKey(issuerX500Principal) && this.isSignedByAnyKey(this.keysBySubject.get(issuerX500Principal), last)) {
            return this.validatePath(chain, pkixBuilderParameters);
        }
        if (this.verifySignatures) {
            // The top certificate becomes the only anchor and the rest are validated against it.
            // Any failure surfaces from validatePath, and if it succeeds the method still reports
            // that no trusted anchor was found.
            if (chain.length > 1) {
                final X509Certificate[] belowLast = new X509Certificate[chain.length - 1];
                System.arraycopy(chain, 0, belowLast, 0, belowLast.length);
                try {
                    pkixBuilderParameters.setTrustAnchors(Collections.singleton(new TrustAnchor(chain[chain.length - 1], null)));
                }
                catch (InvalidAlgorithmParameterException ex) {
                    throw new CertificateException(ex);
                }
                this.validatePath(belowLast, pkixBuilderParameters);
            }
            throw new CertPathCheckException(CertPathCheckException.NO_TRUSTED_ANCHOR);
        }
        return this.buildPath(chain, otherCertificates, pkixBuilderParameters);
    }
    
    private boolean isSignedByAnyKey(final List<PublicKey> keys, final X509Certificate x509Certificate) {
        // A key that fails verification for any reason is skipped and the next one is tried; an
        // empty list gives false.
        if (this.verifySignatures) {
            for (final PublicKey key : keys) {
                try {
                    x509Certificate.verify(key);
                    return true;
                }
                catch (Exception ex) {
                }
            }
            return false;
        }
        return true;
    }
    
    private static X509Certificate[] toChainWithAnchor(final CertPath certPath, final TrustAnchor trustAnchor) throws CertificateException {
        final List<? extends Certificate> certificates = certPath.getCertificates();
        // One extra slot is reserved for the anchor; toArray fills the first entries and nulls
        // that slot, which is then overwritten.
        final X509Certificate[] chain = new X509Certificate[certificates.size() + 1];
        certificates.toArray(chain);
        final X509Certificate trustedCert = trustAnchor.getTrustedCert();
        // An anchor built from a name and key alone has no certificate to append, so the path
        // cannot be returned.
        if (trustedCert == null) {
            throw new CertPathCheckException(STRINGS[12]);
        }
        chain[chain.length - 1] = trustedCert;
        return chain;
    }
    
    private void applyDate(final PKIXBuilderParameters params) {
        // With no validation date from the base class, the parameters keep their own date, which
        // PKIX treats as the current time.
        final Date date = this.validationDate;
        if (date != null) {
            params.setDate(date);
        }
    }
    
    private X509Certificate[] validatePath(final X509Certificate[] chain, final PKIXBuilderParameters pkixBuilderParameters) throws CertificateException {
        try {
            this.applyDate(pkixBuilderParameters);
            final CertPathValidator validator = CertPathValidator.getInstance(STRINGS[2], STRINGS[1]);
            final CertPath certPath = this.certFactory.generateCertPath(Arrays.asList(chain));
            // Recorded before validation, so it holds this chain's length even when validate then
            // throws.
            this.pathLength = chain.length;
            return toChainWithAnchor(certPath, ((PKIXCertPathValidatorResult)validator.validate(certPath, pkixBuilderParameters)).getTrustAnchor());
        }
        catch (GeneralSecurityException ex) {
            throw new CertPathCheckException(STRINGS[0] + ex.toString(), ex);
        }
    }
    
    private X509Certificate[] buildPath(final X509Certificate[] chain, final Collection<X509Certificate> otherCertificates, final PKIXBuilderParameters pkixBuilderParameters) throws CertificateException {
        try {
            this.applyDate(pkixBuilderParameters);
            final X509CertSelector x509CertSelector = new X509CertSelector();
            // Pins the builder's target to the leaf so that it only builds paths that end at this
            // certificate.
            x509CertSelector.setCertificate(chain[0]);
            pkixBuilderParameters.setTargetCertConstraints(x509CertSelector);
            // The supplied chain and any extra certificates form the only pool of intermediates
            // the builder may search.
            final Collection<Certificate> certificates = new ArrayList<Certificate>();
            certificates.addAll(Arrays.asList(chain));
            if (otherCertificates != null) {
                certificates.addAll(otherCertificates);
            }
            pkixBuilderParameters.addCertStore(CertStore.getInstance(STRINGS[9], new CollectionCertStoreParameters(certificates), STRINGS[1]));
            final PKIXCertPathBuilderResult pkixCertPathBuilderResult = (PKIXCertPathBuilderResult)CertPathBuilder.getInstance(STRINGS[2], STRINGS[1]).build(pkixBuilderParameters);
            return toChainWithAnchor(pkixCertPathBuilderResult.getCertPath(), pkixCertPathBuilderResult.getTrustAnchor());
        }
        catch (GeneralSecurityException ex) {
            // Every checked security failure from building is reported as a single exception type
            // that keeps the cause.
            throw new CertPathCheckException(STRINGS[10] + ex.toString(), ex);
        }
    }
}
