package com.ibm.jsse2;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;

/** The transport that finished records are written to. */
final class SocketOutput {

    private final OutputStream out;

    SocketOutput(OutputStream out) {
        this.out = out;
    }

    /** Writes the buffer's remaining bytes, which it consumes. */
    void writeBuffer(ByteBuffer buffer) throws IOException {
        byte[] bytes = new byte[buffer.remaining()];
        buffer.get(bytes);
        out.write(bytes);
        out.flush();
    }
}
