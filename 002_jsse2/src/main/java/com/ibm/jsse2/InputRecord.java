package com.ibm.jsse2;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLProtocolException;

/**
 * One incoming record: read puts its header and fragment in buf, decrypt
 * turns the fragment into plaintext, which is then read from this stream.
 */
class InputRecord extends ByteArrayInputStream {

    static final int HEADER_SIZE = 5;

    /** Room for the largest encrypted fragment: 2^14 bytes of data and 2048 of expansion. */
    static final int MAX_RECORD_SIZE = HEADER_SIZE + 16384 + 2048;

    /** SSL 2.0's ERROR message, NO-CIPHER-ERROR, with its two-byte header. */
    private static final byte[] V2_NO_CIPHER = { (byte) 0x80, 0x03, 0x00, 0x00, 0x01 };

    final Debug debug = Debug.getInstance("record");

    /** Whether a record in the TLS format has been seen. */
    boolean started;

    InputRecord() {
        super(new byte[MAX_RECORD_SIZE], 0, 0);
    }

    byte contentType() {
        return buf[0];
    }

    /**
     * Reads one record. A record in SSL 2.0's format is refused: the SSL 2.0
     * error goes to out through writeRecord.
     */
    void read(InputStream in, OutputStream out) throws IOException {
        readFully(in, 0, HEADER_SIZE);
        if (!started && (buf[0] & 0x80) != 0) {
            writeRecord(out, V2_NO_CIPHER, 0, V2_NO_CIPHER.length);
            throw new SSLException("SSL 2.0 records are not supported");
        }
        int length = ((buf[3] & 0xFF) << 8) + (buf[4] & 0xFF);
        if (length > MAX_RECORD_SIZE - HEADER_SIZE) {
            throw new SSLProtocolException("record of " + length + " bytes is too long");
        }
        readFully(in, HEADER_SIZE, length);
        started = true;
        pos = HEADER_SIZE;
        count = HEADER_SIZE + length;
    }

    private void readFully(InputStream in, int offset, int length) throws IOException {
        for (int n = 0; n < length;) {
            int r = in.read(buf, offset + n, length - n);
            if (r < 0) {
                throw new EOFException("end of input inside a record");
            }
            n += r;
        }
    }

    /**
     * Decrypts the fragment and checks its MAC, leaving the plaintext from
     * pos to count. A MAC is checked even when the padding is bad.
     */
    void decrypt(CipherBox cipherBox, RecordCipher recordCipher) throws BadPaddingException {
        int macSize = cipherBox.macSize();
        int length = count - HEADER_SIZE;
        if (!recordCipher.isNull() && !recordCipher.isComplete(macSize, length)) {
            throw new BadPaddingException("record of " + length + " bytes is too short");
        }
        BadPaddingException failure = null;
        try {
            length = recordCipher.decrypt(buf, HEADER_SIZE, length, macSize, contentType());
        } catch (BadPaddingException e) {
            failure = e;
        }
        if (length < macSize) {
            throw failure != null ? failure : new BadPaddingException("record shorter than its MAC");
        }
        int contentLength = length - macSize;
        byte[] mac = computeMac(contentType(), buf, HEADER_SIZE, contentLength, cipherBox, false);
        int macStart = HEADER_SIZE + contentLength;
        if (!MessageDigest.isEqual(mac, Arrays.copyOfRange(buf, macStart, macStart + macSize)) && failure == null) {
            failure = new BadPaddingException("bad record MAC");
        }
        if (failure != null) {
            throw failure;
        }
        pos = HEADER_SIZE;
        count = macStart;
    }

    byte[] computeMac(byte type, byte[] data, int offset, int length, CipherBox cipherBox, boolean timingOnly) {
        return cipherBox.compute(type, data, offset, length, timingOnly);
    }

    /**
     * How many bytes a MAC computed only for timing must cover so that a
     * record whose MAC covered usedLength of its fullLength bytes costs as
     * many hash blocks as a record whose MAC covered them all.
     */
    int dummyMacLength(CipherBox cipherBox, int fullLength, int usedLength) {
        // The MAC hashes 13 header bytes before the data; a hash block leaves
        // room for 9 (or 17 with 128-byte blocks) bytes of padding and length.
        int block = cipherBox.hashBlockSize();
        int overhead = 13 - (block - (block == 128 ? 17 : 9));
        int extraBlocks = blocks(fullLength + overhead, block) - blocks(usedLength + overhead, block);
        return 1 + extraBlocks * block;
    }

    private static int blocks(int length, int block) {
        return -Math.floorDiv(-length, block);
    }

    /** Sends a record back to the peer. */
    void writeRecord(OutputStream out, byte[] data, int offset, int length) throws IOException {
        out.write(data, offset, length);
        out.flush();
    }
}
