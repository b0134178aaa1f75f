package com.ibm.jsse2;

import java.nio.ByteBuffer;

/** The application data of the last record received, read out in order. */
final class ContentType {

    private ByteBuffer data;

    /** Whether a record has been received. */
    boolean isValid() {
        return data != null;
    }

    int available() {
        return data == null ? 0 : data.remaining();
    }

    int read(byte[] b, int off, int len) {
        int n = Math.min(len, available());
        if (n > 0) {
            data.get(b, off, n);
        }
        return n;
    }

    /** Makes the plaintext of a received record the pending data. */
    void set(ByteBuffer plaintext) {
        data = plaintext;
    }

    static String contentName(byte type) {
        switch (type) {
        case 20:
            return "change_cipher_spec";
        case 21:
            return "alert";
        case 22:
            return "handshake";
        case 23:
            return "application_data";
        default:
            return "contentType = " + type;
        }
    }
}
