package com.ibm.jsse2;

import java.security.NoSuchAlgorithmException;

/** The bulk ciphers that records are encrypted with. */
final class CipherSuites {

    /** No encryption: records pass as they are. */
    static final CipherSuite NULL_CIPHER = new CipherSuite("NULL", null, false, 0);

    static final CipherSuite AES_128_CBC = new CipherSuite("AES_128_CBC", "AES/CBC/NoPadding", true, 16);

    private CipherSuites() {
    }

    static final class CipherSuite {
        final String name;
        /** The JCE transformation, or null for NULL_CIPHER. */
        final String transformation;
        /** Whether it is a block cipher whose records carry padding and, from TLS 1.1 on, an explicit IV. */
        final boolean explicitIv;
        final int ivSize;
        /** Whether this JDK can give its cipher. */
        final boolean available;

        CipherSuite(String name, String transformation, boolean explicitIv, int ivSize) {
            this.name = name;
            this.transformation = transformation;
            this.explicitIv = explicitIv;
            this.ivSize = ivSize;
            this.available = transformation == null || isAvailable(transformation);
        }

        private static boolean isAvailable(String transformation) {
            try {
                CipherFactory.getCipher(transformation);
                return true;
            } catch (NoSuchAlgorithmException e) {
                return false;
            }
        }

        @Override
        public String toString() {
            return name;
        }
    }
}
