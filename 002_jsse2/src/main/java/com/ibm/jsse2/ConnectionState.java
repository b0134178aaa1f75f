package com.ibm.jsse2;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.Queue;

/** The outgoing side of one connection. */
final class ConnectionState {

    /** Where records are written at once. */
    final SocketOutput output;
    /** Records queued by the incoming side, sent at the next flush. */
    final Writer writer = new Writer();

    ConnectionState(SocketOutput output) {
        this.output = output;
    }

    /**
     * Whether application data goes out as a one-byte record and then the
     * rest (the 1/n-1 split), as a block cipher needs at TLS 1.0 and below,
     * whose IV is the last ciphertext block.
     */
    boolean needToSplitPayload(RecordCipher cipher, ProtocolVersion version) {
        return cipher.isExplicitIv() && version.version <= ProtocolVersion.TLS10.version;
    }

    final class Writer {
        private final Queue<ByteBuffer> queue = new ArrayDeque<ByteBuffer>();

        synchronized void enqueue(ByteBuffer record) {
            queue.add(record);
        }

        synchronized void flush() throws IOException {
            for (ByteBuffer record; (record = queue.poll()) != null;) {
                output.writeBuffer(record);
            }
        }
    }
}
