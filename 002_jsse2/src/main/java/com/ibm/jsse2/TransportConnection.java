package com.ibm.jsse2;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

import javax.crypto.BadPaddingException;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLProtocolException;

/**
 * The incoming side of one connection: it frames records from its input
 * through TlsInputRecord, decrypts them with the RecordCipher, checks their
 * MAC with the CipherBox, and hands application data on. It closes at the
 * end of its input.
 */
final class TransportConnection {

    private final InputStream input;
    private final ConnectionState state;
    private final TlsInputRecord record;
    private final CipherBox cipherBox;
    private final RecordCipher recordCipher;
    /** Bytes received and not yet framed, from position to limit. */
    private final ByteBuffer received = ByteBuffer.allocate(InputRecord.MAX_RECORD_SIZE);
    private boolean closed;

    TransportConnection(InputStream input, ConnectionState state, CipherBox cipherBox, RecordCipher recordCipher) {
        this.input = input;
        this.state = state;
        this.record = new TlsInputRecord(state);
        this.cipherBox = cipherBox;
        this.recordCipher = recordCipher;
        received.flip();
    }

    boolean isClosed() {
        return closed;
    }

    /** Bytes received that no record has taken yet. */
    int pendingBytes() {
        return received.remaining();
    }

    /**
     * Reads records until one carries application data, which becomes the
     * pending data; records of other types are taken and dropped. At the end
     * of the input the connection closes.
     */
    void readRecord(ContentType pending) throws IOException, BadPaddingException {
        while (!closed) {
            int length = record.getPacketLength(received);
            if (length > received.capacity()) {
                throw new SSLProtocolException("record of " + length + " bytes is too long");
            }
            if (length < 0 || received.remaining() < length) {
                if (!fill()) {
                    close();
                }
                continue;
            }
            ByteBuffer fragment = record.readRecord(received);
            ByteBuffer plaintext = record.decryptRecord(cipherBox, recordCipher, fragment);
            if (record.contentType() == 23) {
                pending.set(plaintext);
                return;
            }
        }
    }

    private boolean fill() throws IOException {
        received.compact();
        try {
            int n = input.read(received.array(), received.position(), received.remaining());
            if (n > 0) {
                received.position(received.position() + n);
            }
            return n >= 0;
        } finally {
            received.flip();
        }
    }

    /** Sends what the incoming side queued, closes, and throws the failure as an IOException. */
    void handleException(Exception e) throws IOException {
        try {
            state.writer.flush();
        } finally {
            close();
        }
        throw e instanceof IOException ? (IOException) e : new SSLException(e);
    }

    void close() throws IOException {
        closed = true;
        input.close();
    }
}
