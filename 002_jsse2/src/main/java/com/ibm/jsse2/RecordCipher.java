/*
 * Encrypts and decrypts TLS record payloads with the cipher of a negotiated suite, working either
 * on a byte array range or on a ByteBuffer's remaining bytes. create returns a shared no-op
 * instance for the null suite; otherwise it builds a cipher fixed to one direction. Each encrypt
 * or decrypt call sends the record down one of two paths. The block or stream path adds or strips
 * a random IV block on TLS 1.1 and later, plus padding. The AEAD path uses an 8-byte explicit
 * nonce part, a 13-byte AAD and a 16-byte tag, re-initialises the cipher per record and advances a
 * sequence counter after each record, so records must be processed in order.
 */
package com.ibm.jsse2;

import com.ibm.jsse2.CipherSuites.CipherSuite;
import com.ibm.misc.HexDumpEncoder;
import com.ibm.pkcs11.P11Key;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Hashtable;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.IvParameterSpec;

final class RecordCipher {

    /**
     * Lookup table of 34 entries, read by fixed index throughout the class: debug option names for
     * Debug.isOn, printed labels, exception message prefixes, the charset for hex dumps and the
     * name isGcm compares against.
     */
    private final static String[] strings;

    // decodes the string table entry by entry
    static 
    {
        // The switch is a state machine. Each pass stores the current encoded text into
        // table[index], then the case for the current state picks the next index and state.
        // Entries are therefore filled 0, 1, …, 33 in order, and state 32 leaves the loop right
        // after entry 33 is stored.
        String[] table = new String[34];
        int index = 0;
        String encoded = "";
        int state = -1;
        decode:
        do
        {
            table[index] = decodeString(decodeChars(encoded));
            switch (state)
            {
            default:
                index = 1;
                encoded = "";
                state = 0;
                break;
            case 0:
                index = 2;
                encoded = "";
                state = 1;
                break;
            case 1:
                index = 3;
                encoded = "";
                state = 2;
                break;
            case 2:
                index = 4;
                encoded = "";
                state = 3;
                break;
            case 3:
                index = 5;
                encoded = "";
                state = 4;
                break;
            case 4:
                index = 6;
                encoded = "";
                state = 5;
                break;
            case 5:
                index = 7;
                encoded = "";
                state = 6;
                break;
            case 6:
                index = 8;
                encoded = "";
                state = 7;
                break;
            case 7:
                index = 9;
                encoded = "";
                state = 8;
                break;
            case 8:
                index = 10;
                encoded = "";
                state = 9;
                break;
            case 9:
                index = 11;
                encoded = "";
                state = 10;
                break;
            case 10:
                index = 12;
                encoded = "";
                state = 11;
                break;
            case 11:
                index = 13;
                encoded = "";
                state = 12;
                break;
            case 12:
                index = 14;
                encoded = "";
                state = 13;
                break;
            case 13:
                index = 15;
                encoded = "";
                state = 14;
                break;
            case 14:
                index = 16;
                encoded = "";
                state = 15;
                break;
            case 15:
                index = 17;
                encoded = "";
                state = 16;
                break;
            case 16:
                index = 18;
                encoded = "";
                state = 17;
                break;
            case 17:
                index = 19;
                encoded = "";
                state = 18;
                break;
            case 18:
                index = 20;
                encoded = "";
                state = 19;
                break;
            case 19:
                index = 21;
                encoded = "";
                state = 20;
                break;
            case 20:
                index = 22;
                encoded = "";
                state = 21;
                break;
            case 21:
                index = 23;
                encoded = "";
                state = 22;
                break;
            case 22:
                index = 24;
                encoded = "";
                state = 23;
                break;
            case 23:
                index = 25;
                encoded = "";
                state = 24;
                break;
            case 24:
                index = 26;
                encoded = "";
                state = 25;
                break;
            case 25:
                index = 27;
                encoded = "";
                state = 26;
                break;
            case 26:
                index = 28;
                encoded = "";
                state = 27;
                break;
            case 27:
                index = 29;
                encoded = "";
                state = 28;
                break;
            case 28:
                index = 30;
                encoded = "";
                state = 29;
                break;
            case 29:
                index = 31;
                encoded = "";
                state = 30;
                break;
            case 30:
                index = 32;
                encoded = "";
                state = 31;
                break;
            case 31:
                index = 33;
                encoded = "";
                state = 32;
                break;
            case 32:
                break decode;
            }
        }
        while (true);
        // The field is assigned only once the whole table is built, before the static fields below
        // that read it.
        strings = table;
    }

    /**
     * Has no cipher and no key. Every encrypt and decrypt method returns the input length
     * untouched when cipher is null, so this single instance can serve both directions for the
     * null suite.
     */
    static final RecordCipher NULL_INSTANCE = new RecordCipher();
    
    /**
     * Every debug print below checks this field for null before calling Debug.isOn.
     */
    private final static Debug debug = Debug.getInstance(decodeString(decodeChars("")));
    
    private final ProtocolVersion protocolVersion;
    
    private final Cipher cipher;
    
    private final SecretKey key;
    /**
     * Block size of the cipher, or 0 for a stream cipher. A value of 0 switches off both the IV
     * prefix and the padding in the non-AEAD paths.
     */
    private int blockSize;
    /**
     * Copied from the suite; isComplete uses it to decide whether a record length must be a whole
     * number of blocks.
     */
    private final boolean explicitIv;
    
    private SecureRandom random;
    /**
     * On the AEAD path this must be an IvParameterSpec holding the implicit nonce part. buildNonce
     * places it in front of the 8 explicit bytes inside a 12-byte nonce, so it may hold at most 4
     * bytes.
     */
    private AlgorithmParameterSpec ivSpec;
    
    /**
     * Created only for TLS 1.1 or later with the AEAD algorithm. Its bytes head the AAD, and it is
     * incremented only after a record has been sealed or opened without error.
     */
    private SequenceCounter sequence;
    
    /**
     * Tag size in bytes. It is given to GCMParameterSpec in bits (128), and it is added to the
     * ciphertext length of every sealed record.
     */
    final static int TAG_LENGTH = 16;

    private RecordCipher() {
        protocolVersion = ProtocolVersion.NONE;
        cipher = null;
        explicitIv = false;
        key = null;
    }

    /**
     * Builds a cipher bound to one direction. Any failure other than NoSuchAlgorithmException,
     * including an ExceptionInInitializerError, is rewrapped as NoSuchAlgorithmException with the
     * suite appended, so callers handle a single exception type.
     */
    private RecordCipher(ProtocolVersion protocolVersion, CipherSuite suite,
                         SecretKey key, IvParameterSpec ivSpec, SecureRandom random,
                         boolean encrypt) throws NoSuchAlgorithmException {
        try {
            this.protocolVersion = protocolVersion;

            this.cipher = CipherFactory.getCipher(suite.transformation);
            this.key = key;

            int cipherType = encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE;
            this.explicitIv = suite.explicitIv;

            // A null random falls back to the factory's instance. It is used to make explicit IVs
            // and nonce parts for outgoing records.
            if (random == null) {
                random = CipherFactory.getSecureRandom();
            }
            this.random = random;

            // When decrypting on TLS 1.1 or later with a non-zero IV size and no IV given, a
            // cached all-zero IV is used. In the CBC case its value only affects the first
            // decrypted block, which decrypt and decryptBuffer drop as the record's explicit IV.
            if (ivSpec == null && suite.ivSize != 0 &&
                        cipherType == Cipher.DECRYPT_MODE &&
                        protocolVersion.version >= ProtocolVersion.TLS11.version) {
                ivSpec = zeroIv(suite.ivSize);
            }
            this.ivSpec = ivSpec;

            // Non-AEAD ciphers are initialised once here and then fed with update across records,
            // so chaining state carries from one record into the next.
            if (!isGcm(cipher)) {
                cipher.init(cipherType, key, this.ivSpec, random);

                if ((debug != null) && Debug.isOn(strings[9])) {
                    System.out.println(strings[10] + suite.transformation 
                                               + strings[11] + cipher.getProvider());
                }                
            } else {
                // This AEAD init carries no record nonce. Every AEAD record method calls init
                // again with that record's 12-byte nonce before it touches data.
                byte[] nonce = { };
                byte[] iv = { 0x01, 0x01, 0x01, 0x01, 0x01, 0x01 };
                GCMParameterSpec gcmSpec = new GCMParameterSpec(TAG_LENGTH*8, nonce);

                cipher.init(cipherType, key, gcmSpec);

                cipher.updateAAD(iv, 0, iv.length);
            }

            blockSize = cipher.getBlockSize();
            // A reported block size of 1 marks a stream cipher; storing 0 makes the later
            // blockSize != 0 tests skip the IV and padding work.
            if (blockSize == 1) {
                blockSize = 0;        // block size not used for stream ciphers
            }

            if ((protocolVersion.version >= ProtocolVersion.TLS11.version) &&
                    isGcm(cipher)) {
                sequence = new SequenceCounter();
            }
        } catch (NoSuchAlgorithmException e) {
            throw e;
        } catch (Exception e) {
            throw new NoSuchAlgorithmException(strings[29] + suite, e);
        } catch (ExceptionInInitializerError e) {
            throw new NoSuchAlgorithmException(strings[29] + suite, e);
        }
    }

    /**
     * Checks availability before the null-suite test, so even the null suite is refused when it is
     * marked unavailable. The null suite is matched by identity and gets the shared no-op
     * instance.
     */
    static RecordCipher create(ProtocolVersion protocolVersion,
                               CipherSuite suite, SecretKey key, 
                               IvParameterSpec ivSpec, SecureRandom random, boolean encrypt) 
                            throws NoSuchAlgorithmException {
        if (!suite.available) {
            throw new NoSuchAlgorithmException(strings[30] + suite);
        }
        if (suite == CipherSuites.NULL_CIPHER) {
            return NULL_INSTANCE;
        }

        return new RecordCipher(protocolVersion, suite, key, ivSpec, random, encrypt);
    }

    /**
     * Created on first use; maps an IV length to an all-zero IvParameterSpec, so each length is
     * allocated only once.
     */
    private static Hashtable<Integer, IvParameterSpec> ivCache;

    private static IvParameterSpec zeroIv(int length) {
        if (ivCache == null) {
            ivCache = new Hashtable<Integer, IvParameterSpec>(5);
        }
        IvParameterSpec spec = ivCache.get(length);
        if (spec == null) {
            spec = new IvParameterSpec(new byte[length]);
            ivCache.put(length, spec);
        }
        return spec;
    }

    /**
     * Encrypts len bytes at pos in place and returns the new record length. On the CBC path for
     * TLS 1.1 or later, with blockSize 16 and len 20: the data moves right by 16 and a random IV
     * fills the gap (36), then padding takes it to 48, which is returned. buf must have room for
     * the IV and the padding after pos.
     */
    int encrypt(byte[] buf, int pos, int len, byte contentType) {
        if (cipher == null) {
            return len;
        } else if (isGcm(cipher)) {
            return encryptAead(buf,pos,len,contentType);
        }

        try {
            if (blockSize != 0) {
                if (protocolVersion.version >= ProtocolVersion.TLS11.version) {
                    byte[] iv = new byte[blockSize];
                    random.nextBytes(iv);

                    // The data is shifted before the IV is written because the two ranges overlap.
                    // System.arraycopy copies overlapping ranges within one array correctly.
                    System.arraycopy(buf, pos, buf, pos + iv.length, len);
                    System.arraycopy(iv, 0, buf, pos, iv.length);

                    len += iv.length;
                }

                // Padding is added after the IV, so the IV block counts toward the block-aligned
                // length.
                len = addPadding(buf, pos, len, blockSize);
            }

            if (debug != null && Debug.isOn(strings[5])) {
                HexDumpEncoder hd = new HexDumpEncoder();

                System.out.println(strings[28] + len);
                dumpRange(hd, buf, pos, len);
            }

            // Encrypts in place. With a block-aligned input the provider must return exactly len
            // bytes; any other count is raised as a RuntimeException naming the provider.
            int n = cipher.update(buf, pos, len, buf, pos);
            if (n != len) {
                throw new RuntimeException(strings[26] + cipher.getProvider().getName());
            }

            return n;
        } catch (ShortBufferException e) {
            // A ShortBufferException, raised when the output range is too small, is rethrown as an
            // unchecked index error.
            throw new ArrayIndexOutOfBoundsException(e.toString());
        }
    }

    /**
     * ByteBuffer form of encrypt: it encrypts position..limit in place and returns the byte count.
     * contentType is only unboxed on the AEAD path. The buffer's capacity must cover the added IV
     * block and padding, since raising the limit past capacity throws.
     */
    int encryptBuffer(ByteBuffer bb, Byte contentType) {
        int len = bb.remaining();

        if (cipher == null) {
            bb.position(bb.limit());
            return len;
        } else if (isGcm(cipher)) {
            return sealBuffer(bb, contentType.byteValue());
        }

        try {
            int iPos = bb.position();

            if (blockSize != 0) {
                if (protocolVersion.version >= ProtocolVersion.TLS11.version) {
                    byte[] iv = new byte[blockSize];
                    random.nextBytes(iv);
    
                    int limit = bb.limit();
                    // An array-backed buffer is shifted within its own array. Otherwise the
                    // remaining bytes go through a temporary copy and are written back one block
                    // further on. In both cases the limit grows by the IV length.
                    if (bb.hasArray()) {
                        int offset = bb.arrayOffset();
                        byte [] dest = bb.array();
                        System.arraycopy(dest, iPos + offset, dest, iPos + offset + iv.length, limit - iPos);
                        bb.limit(limit + iv.length);
                    } else {
                        byte [] buf = new byte[limit - iPos];
                        bb.get(buf, 0, limit - iPos);
                        bb.position(iPos + iv.length);
                        bb.limit(limit + iv.length);
                        bb.put(buf);
                    }
                        
                    // The IV is written at the old start, then the position rewinds so that
                    // addPaddingBuffer sees IV plus data as the remaining bytes.
                    bb.position(iPos);
                    bb.put(iv);
                    bb.position(iPos);
                }

                len = addPaddingBuffer(bb, blockSize);
                // addPaddingBuffer leaves position at the new limit, so the position goes back to
                // the record start before the cipher reads it.
                bb.position(iPos);
            }

            if (debug != null && Debug.isOn(strings[5])) {
                HexDumpEncoder hd = new HexDumpEncoder();

                System.out.println(strings[28] + len);
                dumpBuffer(hd, bb);
                // Restored because the dump may have moved the position.
                bb.position(iPos);
            }

            // The duplicate shares content with bb, so the cipher reads through oldBuf and writes
            // back over the same bytes through bb. Equal positions afterwards show that as many
            // bytes were written as were read.
            ByteBuffer oldBuf = bb.duplicate();
            int n = cipher.update(oldBuf, bb);

            if (bb.position() != oldBuf.position()) {
                throw new RuntimeException(strings[33]);
            }

            if (n != len) {
                throw new RuntimeException(strings[26] + cipher.getProvider().getName());
            }

            return n;
        } catch (ShortBufferException e) {
            RuntimeException re = new RuntimeException(e.toString());
            re.initCause(e);
            throw re;
        }
    }

    /**
     * AEAD encryption of the buffer's remaining bytes. The output is the 8 random explicit bytes,
     * then ciphertext plus tag, written at the old position; position and limit both end after it.
     * For 100 plaintext bytes, 124 bytes are written and returned. Capacity must allow the extra
     * 24 bytes.
     */
    int sealBuffer(ByteBuffer bb, byte contentType) {
        int position = bb.position();
        int length = bb.remaining();
        int limit = bb.limit();

        byte[] initVector = new byte[8];
        random.nextBytes(initVector);

        byte[] seq = sequence.getBytes();
        // The AAD carries the plaintext length, not the length of the sealed output.
        byte[] aad = buildAad(seq,contentType,length);

        byte[] iv = ((IvParameterSpec)ivSpec).getIV();
        iv = buildNonce(iv, initVector);

        byte[] bufToSeal = new byte[limit - position];
        for (int i = 0; i < bufToSeal.length; i++) {
            bufToSeal[i] = bb.get(position + i);
        }

        if (debug != null && Debug.isOn(strings[5])) {
            HexDumpEncoder hd = new HexDumpEncoder();

            System.out.println(strings[2]);
            RecordCipher.dump(hd, iv);
            System.out.println(strings[0]);
            RecordCipher.dump(hd, aad);
            System.out.println(strings[1] + length);
            RecordCipher.dump(hd, bufToSeal);
        }

        // Holds the ciphertext followed by the 16-byte tag that doFinal appends.
        byte[] encodedBuf = new byte[(limit - position) + TAG_LENGTH];
        GCMParameterSpec gcmSpec = new GCMParameterSpec(TAG_LENGTH*8, iv);

        try {
            cipher.init(Cipher.ENCRYPT_MODE, key, gcmSpec);
            cipher.updateAAD(aad, 0, aad.length);
            cipher.doFinal(bufToSeal, 0, bufToSeal.length, encodedBuf, 0);

            if (debug != null && Debug.isOn(strings[5])) {
                HexDumpEncoder hd = new HexDumpEncoder();

                System.out.println(strings[6]);
                RecordCipher.dump(hd, encodedBuf);
            }
        } catch (Exception e) {
            // Any cipher failure surfaces as an unchecked exception, and the sequence counter is
            // not advanced.
            throw new RuntimeException(strings[3] + e.getMessage());
        }

        byte[] rec = new byte[initVector.length + encodedBuf.length];
        System.arraycopy(initVector, 0, rec, 0, initVector.length);
        System.arraycopy(encodedBuf, 0, rec, initVector.length, encodedBuf.length);

        // Incremented only after a successful seal, so the next record gets the next sequence
        // number in its AAD.
        sequence.increment();

        int totBytes = position + rec.length;

        bb.limit(totBytes);
        bb.position(position);
        bb.put(rec, 0, rec.length);
        bb.position(totBytes);

        return rec.length;
    }

    /**
     * Decrypts len bytes at pos in place and returns the plaintext length. headerLen is the
     * smallest length that may remain once padding is gone. Tracing the encrypt example, len 48
     * with last byte 11 drops 12 padding bytes to 36, then the 16-byte IV block to 20.
     */
    int decrypt(byte[] buf, int pos, int len, int headerLen, byte contentType) throws BadPaddingException {
        if (cipher == null) {
            return len;
        } else if (isGcm(cipher)) {
            return decryptAead(buf,pos,len,contentType);
        }

        try {
            // Decryption runs before any padding check. A provider that does not return exactly
            // len bytes causes a RuntimeException.
            int n = cipher.update(buf, pos, len, buf, pos);
            if (n != len) {
                throw new RuntimeException(strings[26] + cipher.getProvider().getName());
            }

            if (debug != null && Debug.isOn(strings[5])) {
                HexDumpEncoder hd = new HexDumpEncoder();
                RecordCipher.dumpRange(hd, buf, pos, n);
            }

            if (blockSize != 0) {
                n = removePadding(buf, pos, n, headerLen, blockSize, protocolVersion);
                if (protocolVersion.version >= ProtocolVersion.TLS11.version) {
                    // A result shorter than one block cannot hold the explicit IV, so it is
                    // rejected as bad padding.
                    if (n < blockSize) {
                        throw new BadPaddingException(strings[27]);
                    }
                    // Shifts the plaintext left over the decrypted IV block, so the caller finds
                    // the data at pos.
                    System.arraycopy(buf, pos + blockSize, buf, pos, n - blockSize);
                    n -= blockSize;
                }
            }

            return n;
        } catch (ShortBufferException e) {
            throw new ArrayIndexOutOfBoundsException(e.toString());
        }
    }

    /**
     * ByteBuffer form of decrypt. Every non-AEAD branch ends with position equal to limit, and
     * limit marks the end of the plaintext.
     */
    int decryptBuffer(ByteBuffer bb, int headerLen, byte contentType) throws BadPaddingException {
        int len = bb.remaining();

        if (cipher == null) {
            bb.position(bb.limit());
            return len;
        } else if (isGcm(cipher)) {
            return decryptAeadBuffer(bb, contentType);
        }

        try {
            int iPos = bb.position();

            ByteBuffer oldBuf = bb.duplicate();
            // Decrypts in place through a duplicate. For a stream cipher this leaves position at
            // iPos + n, which equals the limit.
            int n = cipher.update(oldBuf, bb);
            if (n != len) {
                throw new RuntimeException(strings[26] + cipher.getProvider().getName());
            }

            if (debug != null && Debug.isOn(strings[5])) {
                try {
                    HexDumpEncoder hd = new HexDumpEncoder();
                    System.out.println(strings[31] + n);

                    ByteArrayOutputStream bas = new ByteArrayOutputStream();

                    // The dump reads from a duplicate positioned at the record start, so bb's own
                    // position is untouched.
                    hd.encodeBuffer((ByteBuffer) bb.duplicate().position(iPos), bas);

                    System.out.println(bas.toString(strings[8]));
                } catch (IOException e) {
                    // dump exception, ignore
                }
            }

            if (blockSize != 0) {
                // Decryption moved the position forward, so it is reset so that
                // removePaddingBuffer sees the whole record.
                bb.position(iPos);
                n = removePaddingBuffer(bb, headerLen, blockSize, protocolVersion);
                if (protocolVersion.version >= ProtocolVersion.TLS11.version) {
                    if (n < blockSize) {
                        throw new BadPaddingException(strings[27]);
                    }

                    int limit = bb.limit();
                    // The IV block is dropped by moving the plaintext left: inside the backing
                    // array when there is one, otherwise through a temporary copy. The limit then
                    // shrinks by one block.
                    if (bb.hasArray()) {
                        int offset = bb.arrayOffset();
                        byte [] dest = bb.array();
                        System.arraycopy(dest, iPos + offset + blockSize, dest, iPos + offset, limit - iPos - blockSize);
                        bb.limit(limit - blockSize);
                    } else {
                        byte [] tmp = new byte[limit - iPos - blockSize];
                        bb.position(iPos + blockSize);
                        bb.get(tmp);
                        bb.position(iPos);
                        bb.put(tmp);
                        bb.limit(limit - blockSize);
                    }

                    // removePaddingBuffer's position was set before the shift, so position is set
                    // to the new limit here.
                    bb.position(bb.limit());
                }
            }

            return n;
        } catch (ShortBufferException e) {
            RuntimeException re = new RuntimeException(e.toString());

            re.initCause(e);
            throw re;
        }
    }

    /**
     * Adds TLS-style padding after len bytes and returns the padded length. pad counts the
     * padding-length byte, and every written byte holds pad - 1. For len 36 and blockSize 16, 37
     * rounds up to 48, so 12 bytes of value 11 follow. For len 15, 16 is already aligned and a
     * single 0 byte is added.
     */
    private static int addPadding(byte[] buf, int off, int len, int blockSize) {
        int newlen = len + 1;

        // add "padding_length" & pad to a multiple of blockSize bytes
        if (newlen % blockSize != 0) {
            newlen += blockSize - 1;
            newlen -= newlen % blockSize;
        }
        byte pad = (byte) (newlen - len);

        // Checked before any byte is written, so a short buffer is left unchanged.
        if (buf.length < off + newlen) {
            throw new IllegalArgumentException(strings[18]);
        }

        off += len;

        for (int i=0; i<pad; i++) {
            buf[off++] = (byte) (pad - 1);
        }

        return newlen;
    }

    /**
     * ByteBuffer form of addPadding. It raises the limit to cover the padding, which throws if
     * this passes capacity. It writes with absolute puts and leaves position and limit both at the
     * end of the padding.
     */
    private static int addPaddingBuffer(ByteBuffer bb, int blockSize) {
        int len = bb.remaining();
        int position = bb.position();

        int newlen = len + 1;

        // add "padding_length" & pad to a multiple of blockSize bytes
        if (newlen % blockSize != 0) {
            newlen += blockSize - 1;
            newlen -= newlen % blockSize;
        }

        byte pad = (byte) (newlen - len);

        bb.limit(position + newlen);

        int off = position + len;

        for (int i=0; i<pad; i++) {
            bb.put(off++, (byte) (pad - 1));
        }

        bb.position(off);
        bb.limit(off);

        return newlen;
    }

    /**
     * Returns {count of bytes not equal to val, count equal to val} over exactly 257 reads. It
     * cycles through the len-byte range as often as needed, so the work does not depend on len or
     * the data. For len 12 the range is read 21 times plus 5 more bytes. With len at most 257, the
     * first count is 0 only if every byte equals val. An empty range throws.
     */
    private static int[] countMatches(byte[] buf, int off, int len, byte val) {
        if (len <= 0) {
            throw new RuntimeException(strings[25]);
        }

        int[] matches = { 0, 0 };

        int totalBytes = 0;
        while (totalBytes <= 256) {
            for (int i = 0; (i < len && totalBytes <= 256); i++, totalBytes++) {
                byte b = buf[off + i];

                if (b != val) {
                    matches[0]++;
                } else {
                    matches[1]++;
                }
            }
        }

        return matches;
    }

    /**
     * ByteBuffer form of countMatches. It reads from position to limit, wrapping back to the mark
     * until 257 bytes have been read, and ends with position back at the mark. Callers pass
     * duplicates so their own buffers keep their position.
     */
    private static int[] countMatchesBuffer(ByteBuffer bb, byte val) {
        if (!bb.hasRemaining()) {
            throw new RuntimeException(strings[23]);
        }

        int[] matches = { 0, 0 };

        int totalBytes = 0;

        bb.mark();
        while (totalBytes <= 256) {
            while (bb.hasRemaining() && totalBytes <= 256) {
                byte b = bb.get();

                if (b != val) {
                    matches[0]++;
                } else {
                    matches[1]++;
                }
                totalBytes++;
            }
            bb.reset();
        }

        return matches;
    }

    // removes and checks the padding; the byte comparison always runs
    // over 257 bytes, also when the padding length is already bad
    private static int removePadding(byte[] buf, int off, int len, int headerLen, int blockSize, ProtocolVersion protocolVersion) throws BadPaddingException {
        int prefixLen = 0;

        // The last byte gives the padding length as 0..255. Together with that byte itself, pad +
        // 1 trailing bytes are padding.
        byte padByte = buf[off + len - 1];
        int pad = padByte & 0xFF;
        prefixLen += pad + 1;

        len -= prefixLen;
        if (len - headerLen < 0) {
            // The comparison pass still runs before this throw, over the whole record.
            countMatches(buf, off, len + prefixLen, (byte)(pad & 0xFF));
            throw new BadPaddingException(strings[22] + pad);
        }

        // check the last "padding_length" bytes of the padding
        int[] results = countMatches(buf, off + len, prefixLen, (byte)(pad & 0xFF));
        // From TLS 1.0 on, every padding byte, including the length byte, must equal pad. Below
        // TLS 1.0 only pad > blockSize is rejected and the counts are ignored.
        if (protocolVersion.version >= ProtocolVersion.TLS10.version) {
            if (results[0] != 0) {
                throw new BadPaddingException(strings[20]);
            }
        } else {
            if (pad > blockSize) {
                throw new BadPaddingException(strings[21]);
            }
        }

        return len;
    }

    /**
     * ByteBuffer form of removePadding over position..limit. On success it sets both position and
     * limit to the end of the unpadded data, and it returns that length.
     */
    private static int removePaddingBuffer(ByteBuffer bb, int headerLen, int blockSize, ProtocolVersion protocolVersion) throws BadPaddingException {
        int len = bb.remaining();
        int position = bb.position();

        int prefixLen = 0;

        byte padByte = bb.get(position + len - 1);
        int pad = padByte & 0xFF;
        prefixLen += pad + 1;

        len -= prefixLen;
        if (len - headerLen < 0) {

            // Runs the same 257-byte comparison before throwing, over a duplicate so bb is not
            // moved.
            countMatchesBuffer(bb.duplicate(), (byte)(pad & 0xFF));
            throw new BadPaddingException(strings[22] + pad);
        }

        int[] results = countMatchesBuffer((ByteBuffer)
                bb.duplicate().position(position + len), (byte)(pad & 0xFF));
        if (protocolVersion.version >= ProtocolVersion.TLS10.version) {
            if (results[0] != 0) {
                throw new BadPaddingException(strings[20]);
            }
        } else {
            if (pad > blockSize) {
                throw new BadPaddingException(strings[21]);
            }
        }

        bb.position(position + len);
        bb.limit(position + len);

        return len;
    }

    /**
     * Finishes the cipher on buf; any exception, including a tag or padding failure, becomes a
     * null return.
     */
    byte[] doFinal(byte[] buf) {
        try {
            return cipher.doFinal(buf);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Ends the cipher's current operation and, for a P11Key, calls rm on it; every exception along
     * the way is swallowed. The null instance skips both steps.
     */
    void close() {
        try {
            // flush out any partial blocks
            if (cipher != null) {
                cipher.doFinal();
            }
            if (key != null && key instanceof P11Key) {
                if (debug != null && Debug.isOn(strings[9])) {
                    System.out.println(strings[32]);
                }
                ((P11Key) key).rm();
            }
        } catch (Exception e) {
            // ignore
        }
    }

    boolean isExplicitIv() {
        return explicitIv;
    }

    boolean isNull() {
        return cipher == null;
    }

    /**
     * Tells whether dataLen bytes can form a whole record. With explicit IVs, blockSize 16 and
     * headerLen 20, the minimum is 21, which is already at least one block; TLS 1.1 adds a block
     * to make 37. So 48 passes, while 40 fails because it is not a multiple of 16.
     */
    boolean isComplete(int headerLen, int dataLen) {
        if (!explicitIv) {
            return dataLen >= headerLen;
        } else if ((dataLen % blockSize) == 0) {
            int minLength = headerLen + 1; // "content length" + 1 byte "padding length"
            if (minLength < blockSize) {   // bump up to block size
                minLength = blockSize;
            }
            if (protocolVersion.version >= ProtocolVersion.TLS11.version) {
                minLength += blockSize; // one extra block for the random IV prefix
            }
            return dataLen >= minLength;
        } else {
            return false;
        }
    }

    /**
     * AEAD encryption of len bytes at pos. It writes the 8 explicit bytes, then the ciphertext,
     * then the tag back at pos and returns len + 24; for 100 bytes, that is 124. buf must have
     * that much room from pos.
     */
    private int encryptAead(byte[] buf, int pos, int len, byte contentType) {

        byte[] plainTxt = new byte[len];
        System.arraycopy(buf,pos,plainTxt,0,len);

        byte[] initVector = new byte[8];
        random.nextBytes(initVector);

        byte[] seq = sequence.getBytes();
        byte[] aad = buildAad(seq,contentType,plainTxt.length);
 
        byte[] iv = ((IvParameterSpec)ivSpec).getIV();
        iv = buildNonce(iv, initVector);
        
        if (debug != null && Debug.isOn(strings[5])) {
            HexDumpEncoder hd = new HexDumpEncoder();

            System.out.println(strings[2]);
            RecordCipher.dump(hd, iv);
            System.out.println(strings[0]);
            RecordCipher.dump(hd, aad);
            System.out.println(strings[1] + len);
            RecordCipher.dump(hd, plainTxt);
        }

        byte[] encodedBuf = new byte[plainTxt.length + TAG_LENGTH];
        GCMParameterSpec gcmSpec = new GCMParameterSpec(TAG_LENGTH*8, iv);

        try {
            // Re-initialised for every record, because each record has its own nonce.
            cipher.init(Cipher.ENCRYPT_MODE, key, gcmSpec);

            if ((debug != null) && Debug.isOn(strings[9])) {
                System.out.println(strings[10] + cipher.getAlgorithm() + strings[11]
                                           + cipher.getProvider());
            }

            cipher.updateAAD(aad, 0, aad.length);

            cipher.doFinal(plainTxt, 0, plainTxt.length, encodedBuf, 0);
        } catch (Exception e) {
            throw new RuntimeException(strings[3] + e.getMessage());
        }

        // Layout of the output: explicit nonce part, then ciphertext with the tag appended.
        byte[] outputBuf = new byte[len + TAG_LENGTH + initVector.length];
        System.arraycopy(initVector, 0, outputBuf, 0, initVector.length);
        System.arraycopy(encodedBuf, 0, outputBuf, initVector.length, encodedBuf.length);

        System.arraycopy(outputBuf, 0, buf, pos, outputBuf.length);

        if (debug != null && Debug.isOn(strings[5])) {
            HexDumpEncoder hd = new HexDumpEncoder();

            System.out.println(strings[12] + encodedBuf.length);
            RecordCipher.dump(hd, encodedBuf);
        }

        // Advanced only after a successful seal; an exception leaves the counter untouched.
        sequence.increment();

        return outputBuf.length;
    }

    /**
     * AEAD decryption of the buffer's remaining bytes: 8 explicit bytes, ciphertext, then tag. For
     * 124 bytes, nBytes is 100. The plaintext is written at the old position, the limit becomes
     * position + nBytes, and nBytes is returned.
     */
    private int decryptAeadBuffer(ByteBuffer bb, byte contentType) {

        int position = bb.position();
        int limit = bb.limit();

        byte[] initVector = new byte[8];
        // Fewer than 24 bytes cannot hold the explicit part and the tag.
        if ((limit - position) < initVector.length + TAG_LENGTH) {
            throw new RuntimeException(strings[17] + (limit - position));
        }
        for (int i = 0; i < initVector.length; i++) {
            initVector[i] = bb.get(position + i);
        }

        byte[] iv = ((IvParameterSpec)ivSpec).getIV();
        iv = buildNonce(iv, initVector);

        int nBytes = (limit - position) - initVector.length - TAG_LENGTH;

        // The AAD uses the plaintext length, matching what sealBuffer and encryptAead put into the
        // AAD when sealing.
        byte[] aad = buildAad(sequence.getBytes(),contentType,nBytes);

        byte[] encodedBuf = new byte[nBytes + TAG_LENGTH];
        byte[] decodedBuf = new byte[nBytes];

        for (int i = 0; i < encodedBuf.length; i++) {
            encodedBuf[i] = bb.get(position + initVector.length + i);
        }

        try {
            GCMParameterSpec gcmSpec = new GCMParameterSpec(TAG_LENGTH*8, iv);
            cipher.init(Cipher.DECRYPT_MODE, key, gcmSpec);

            if ((debug != null) && Debug.isOn(strings[9])) {
                System.out.println(strings[10] + cipher.getAlgorithm() + strings[11]
                                           + cipher.getProvider());
            }

            cipher.updateAAD(aad, 0, aad.length);

            cipher.doFinal(encodedBuf, 0, encodedBuf.length, decodedBuf, 0);
        } catch (Exception e) {
            // A tag mismatch or other cipher error becomes a RuntimeException, not
            // BadPaddingException, and the sequence is not advanced.
            throw new RuntimeException(strings[17] + e.getMessage());
        }
        
        if (debug != null && Debug.isOn(strings[5])) {
            HexDumpEncoder hd = new HexDumpEncoder();

            System.out.println(strings[15]);
            RecordCipher.dump(hd, iv);
            System.out.println(strings[13]);
            RecordCipher.dump(hd, aad);
            System.out.println(strings[14] + decodedBuf.length);
            RecordCipher.dump(hd, decodedBuf);
        }

        // Relative put from the unchanged start position, which leaves position equal to the new
        // limit.
        bb.put(decodedBuf, 0, nBytes);
        bb.limit(position + nBytes);

        sequence.increment();

        return nBytes;
    }

    /**
     * Byte array form of AEAD decryption. The first 8 bytes complete the nonce, and the last 16
     * are the tag. The plaintext is copied back to pos and len - 24 is returned; a record shorter
     * than 24 bytes is reported as bad padding.
     */
    private int decryptAead(byte[] buf, int pos, int len, byte contentType) throws BadPaddingException {

        if (len < 8 + TAG_LENGTH) {
            throw new BadPaddingException(strings[27]);
        }

        byte[] cipherFrag = new byte[len];
        System.arraycopy(buf,pos,cipherFrag,0,len);

        byte[] initVector = new byte[8];
        System.arraycopy(cipherFrag,0,initVector,0,initVector.length);

        byte[] iv = ((IvParameterSpec)ivSpec).getIV();
        iv = buildNonce(iv, initVector);

        byte[] encodedBuf = new byte[cipherFrag.length - initVector.length];

        System.arraycopy(cipherFrag, initVector.length, encodedBuf, 0, encodedBuf.length);

        // The AAD length excludes the tag and the explicit bytes, matching the plaintext length
        // used when the record was sealed.
        byte[] aad = buildAad(sequence.getBytes(),contentType,encodedBuf.length - TAG_LENGTH);

        byte[] decodedBuf = new byte[encodedBuf.length - TAG_LENGTH];

        if (debug != null && Debug.isOn(strings[5])) {
            HexDumpEncoder hd = new HexDumpEncoder();

            System.out.println(strings[15]);
            RecordCipher.dump(hd, iv);
            System.out.println(strings[13]);
            RecordCipher.dump(hd, aad);
            System.out.println(strings[24] + encodedBuf.length);
            RecordCipher.dump(hd, encodedBuf);
        }

        try {
            GCMParameterSpec gcmSpec = new GCMParameterSpec(TAG_LENGTH*8, iv);
            cipher.init(Cipher.DECRYPT_MODE, key, gcmSpec);

            if ((debug != null) && Debug.isOn(strings[9])) {
                System.out.println(strings[10] + cipher.getAlgorithm() + strings[11] + cipher.getProvider());
            }

            cipher.updateAAD(aad, 0, aad.length);

            cipher.doFinal(encodedBuf, 0, encodedBuf.length, decodedBuf, 0);
        } catch (Exception e) {
            throw new RuntimeException(strings[17] + e.getMessage());
        }

        if (debug != null && Debug.isOn(strings[5])) {
            HexDumpEncoder hd = new HexDumpEncoder();

            System.out.println(strings[14] + decodedBuf.length);
            RecordCipher.dump(hd, decodedBuf);
        }

        int nBytes = len - initVector.length - TAG_LENGTH;
        System.arraycopy(decodedBuf,0,buf,pos,decodedBuf.length);

        // Advanced only after decryption and tag checking succeed.
        sequence.increment();

        return nBytes;
    }

    /**
     * Compares the cipher's algorithm with table entry 19, ignoring case. Every encrypt and
     * decrypt method uses this test to choose the AEAD path.
     */
    private boolean isGcm(Cipher cipher) {
        if (cipher.getAlgorithm().equalsIgnoreCase(strings[19])) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Builds the 13-byte AAD: sequence bytes at 0..7, content type at 8, version major and minor
     * at 9 and 10, and the length big-endian in the last two. A length of 100 gives 0x00 0x64;
     * only the low 16 bits are kept. seq must be no longer than 8 bytes, or it runs into the type
     * byte.
     */
    private byte[] buildAad(byte[] seq, byte type, int length) {
        byte[] aad = new byte[13];

        System.arraycopy(seq,0,aad,0,seq.length);
        aad[8] = type;
        aad[9] = protocolVersion.major;
        aad[10] = protocolVersion.minor;
        aad[aad.length - 2] = (byte)(length >> 8);
        aad[aad.length - 1] = (byte)(length);

        return aad;
    }

    /**
     * Builds the 12-byte nonce: the implicit part from ivSpec, then the 8 explicit bytes. With a
     * 4-byte implicit part the nonce is filled exactly.
     */
    private byte[] buildNonce(byte[] iv, byte[] initVector) {
        byte[] nonce = new byte[12];

        int ivLength = iv.length;
        System.arraycopy(iv,0,nonce,0,ivLength);
        System.arraycopy(initVector,0,nonce,ivLength,8);

        return nonce;
    }

    /**
     * Prints a hex dump of buf, or the table's placeholder line when buf is null. Dump errors are
     * ignored.
     */
    private static void dump(HexDumpEncoder hd, byte[] buf) {
        ByteArrayOutputStream bas = new ByteArrayOutputStream();

        if (buf == null) {
            System.out.println(strings[7]);
        } else {
            try {
                hd.encodeBuffer(buf, bas);
                System.out.println(bas.toString(strings[8]));
                bas.reset();
            } catch (IOException e) {
                // dump exception, ignore
            }
        }
    }

    /**
     * Copies the slice first, because dump takes a whole array.
     */
    private static void dumpRange(HexDumpEncoder hd, byte[] buf, int position, int length) {
        byte[] dump = new byte[length];
        System.arraycopy(buf, position, dump, 0, length);
        RecordCipher.dump(hd, dump);
    }

    /**
     * The empty check looks at the limit, not the remaining bytes, so a buffer with nothing left
     * but a non-zero limit is still passed to the encoder.
     */
    private static void dumpBuffer(HexDumpEncoder hd, ByteBuffer bb) {
        ByteArrayOutputStream bas = new ByteArrayOutputStream();

        if (bb.limit() == 0) {
            System.out.println(strings[7]);
        } else {
            try {
                hd.encodeBuffer(bb, bas);
                System.out.println(bas.toString(strings[8]));
                bas.reset();
            } catch (IOException e) {
                // dump exception, ignore
            }
        }
    }

    /**
     * XORs each char in place with a key chosen by its index modulo 5, then returns the interned
     * string. The array passed in is altered.
     */
    private static String decodeString(char[] data) {
        int i = 0;
        while (i < data.length)
        {
            switch (i % 5)
            {
            case 3:
                data[i] ^= 29;
                break;
            case 0:
                data[i] ^= 123;
                break;
            case 4:
                data[i] ^= 39;
                break;
            case 1:
                data[i] ^= 70;
                break;
            default:
                data[i] ^= 123;
            }
            i++;
        }
        return (new String(data)).intern();
    }

    /**
     * A one-character input gets one extra XOR before decodeString applies the positional keys.
     */
    static private char[] decodeChars(String str)
    {
        char[] chars = str.toCharArray();
        // single characters get an extra mask
        if (chars.length == 1)
        {
            chars[0] ^= 0x27;
        }
        return chars;
    }
}
