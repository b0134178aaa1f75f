package com.ibm.jsse2;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/** Reads the fields of a handshake message. */
public final class HandshakeInput {

    private final DataInputStream in;

    public HandshakeInput(InputStream in) {
        this.in = new DataInputStream(in);
    }

    /** The bytes of a field with a two-byte length prefix. */
    public byte[] readBytes() throws IOException {
        byte[] data = new byte[in.readUnsignedShort()];
        in.readFully(data);
        return data;
    }
}
