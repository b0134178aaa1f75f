package com.ibm.jsse2;

import java.nio.ByteBuffer;

/**
 * Application data on its way into records: advance gathers it into the
 * buffer that the records are written in. The data one record gathers ends
 * at what it took until nextRecord starts the next record.
 */
final class OutputBuffer {

    /** The records are written here, from its position on. */
    final ByteBuffer buffer;
    private final ByteBuffer data;
    private final int dataLimit;

    OutputBuffer(ByteBuffer data, ByteBuffer buffer) {
        this.data = data;
        this.buffer = buffer;
        this.dataLimit = data.limit();
    }

    /** The application data not yet gathered. */
    int remaining() {
        return data.remaining();
    }

    /** Copies the next length bytes of application data into the buffer. */
    void advance(int length) {
        data.limit(data.position() + length);
        buffer.put(data);
    }

    void nextRecord() {
        data.limit(dataLimit);
    }
}
