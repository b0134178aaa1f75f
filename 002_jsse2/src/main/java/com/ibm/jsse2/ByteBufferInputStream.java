/*
 * Adapts a ByteBuffer to the InputStream contract. Single reads give 0 to 255 or -1 at the end,
 * bulk reads copy at most what remains, and available reports the remaining count.
 */
package com.ibm.jsse2;

import java.io.InputStream;
import java.nio.ByteBuffer;

/** An InputStream over a ByteBuffer: reading advances the buffer's position. */
final class ByteBufferInputStream extends InputStream {

    private final ByteBuffer buffer;

    ByteBufferInputStream(ByteBuffer buffer) {
        this.buffer = buffer;
    }

    @Override
    public int read() {
        // Masking with 0xFF keeps -1 for the end only: byte 0xF0 reads as 240, not -16.
        return buffer.hasRemaining() ? buffer.get() & 0xFF : -1;
    }

    @Override
    public int read(byte[] b, int off, int len) {
        // A zero-length read returns 0 even at the end, as InputStream requires.
        if (len == 0) {
            return 0;
        }
        if (!buffer.hasRemaining()) {
            return -1;
        }
        int n = Math.min(len, buffer.remaining());
        buffer.get(b, off, n);
        return n;
    }

    @Override
    public int available() {
        return buffer.remaining();
    }
}
