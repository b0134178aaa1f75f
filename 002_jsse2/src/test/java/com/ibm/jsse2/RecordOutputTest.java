/*
 * Tests the outgoing side at TLS 1.0. Application data is cut into records and checked by
 * decrypting with the JCE alone, and handshake, alert and change-cipher-spec records are framed
 * while the handshake bytes are hashed. A stream record is sent after held alert bytes, and a
 * first ClientHello is rewritten in the SSL 2.0 layout.
 */
package com.ibm.jsse2;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.Mac;

import org.junit.jupiter.api.Test;

class RecordOutputTest {

    private final RecordFixture tls10 = new RecordFixture(ProtocolVersion.TLS10);

    @Test
    void applicationDataIsSplitEncryptedAndMaced() throws Exception {
        // Eight bytes, expected below as two records: one byte, then the other seven.
        byte[] data = "split me".getBytes(StandardCharsets.UTF_8);
        ByteBuffer net = ByteBuffer.allocate(1024);
        OutputBuffer app = new OutputBuffer(ByteBuffer.wrap(data), net);
        EncryptingRecordOutput out = new EncryptingRecordOutput((byte) 23, tls10.state);
        out.setVersion(ProtocolVersion.TLS10);
        out.writeApplicationData(app, tls10.mac(), tls10.cipher(true));
        net.flip();

        // Decrypted here with the JCE alone: CBC chains over the records; each holds data, HMAC and padding.
        Cipher aes = Cipher.getInstance("AES/CBC/NoPadding");
        aes.init(Cipher.DECRYPT_MODE, tls10.key, tls10.iv);
        Mac hmac = Mac.getInstance("HmacSHA1");
        hmac.init(tls10.macKey);
        byte[][] expected = { Arrays.copyOf(data, 1), Arrays.copyOfRange(data, 1, data.length) };
        for (int seq = 0; seq < 2; seq++) {
            assertArrayEquals(new byte[] { 23, 3, 1 }, new byte[] { net.get(), net.get(), net.get() });
            byte[] fragment = new byte[net.getShort()];
            net.get(fragment);
            // One Cipher's update carries the CBC state from the first record into the second, as
            // TLS 1.0 chains records.
            byte[] plain = aes.update(fragment);
            // Content is what remains after the padding, whose count is the last byte plus one,
            // and the 20-byte MAC. The first record is 1 + 20 = 21 bytes padded to 32 with a last
            // byte of 10, so 32 − 11 − 20 = 1; the second is 7 + 20 padded to 32 with a last byte
            // of 4, giving 7.
            int contentLength = plain.length - (plain[plain.length - 1] + 1) - 20;
            assertArrayEquals(expected[seq], Arrays.copyOf(plain, contentLength));
            // The MAC input is the 8-byte big-endian sequence number, 0 then 1, followed by the
            // type, version 3.1 and the two-byte content length.
            hmac.update(new byte[] { 0, 0, 0, 0, 0, 0, 0, (byte) seq, 23, 3, 1, 0, (byte) contentLength });
            assertArrayEquals(hmac.doFinal(expected[seq]), Arrays.copyOfRange(plain, contentLength, contentLength + 20));
        }
        assertEquals(0, net.remaining());
    }

    @Test
    void handshakeAlertAndChangeCipherSpecRecordsAndTheHandshakeHash() throws Exception {
        CipherBox mac = tls10.mac();
        byte[] finished = { 20, 0, 0, 2, 7, 7 };
        EncryptingRecordOutput handshake = new EncryptingRecordOutput((byte) 22, tls10.state);
        handshake.setVersion(ProtocolVersion.TLS10);
        RecordLayer hash = new RecordLayer("SHA-256");
        handshake.setRecordLayer(hash);
        handshake.write(finished);
        // With the null cipher a record is just content and its 20-byte MAC, here 6 + 20 = 26.
        handshake.writeHandshakeRecord(mac, RecordCipher.NULL_INSTANCE);
        // The hash covers the handshake message alone, not the record header or the MAC.
        assertArrayEquals(MessageDigest.getInstance("SHA-256").digest(finished), hash.digest());

        tls10.writeRecord((byte) 21, new byte[] { 1, 0 }, mac, RecordCipher.NULL_INSTANCE);
        tls10.writeRecord((byte) 20, new byte[] { 1 }, mac, RecordCipher.NULL_INSTANCE);
        ByteBuffer wire = ByteBuffer.wrap(tls10.wire.toByteArray());
        // Each record's first six bytes are the header plus the first content byte; the lengths
        // 26, 22 and 21 are content plus the 20-byte MAC.
        for (byte[] expected : new byte[][] { {22, 3, 1, 0, 26, 20}, {21, 3, 1, 0, 22, 1}, {20, 3, 1, 0, 21, 1} }) {
            byte[] start = new byte[6];
            wire.get(start);
            assertArrayEquals(expected, start);
            wire.position(wire.position() + expected[4] - 1);
        }
        assertEquals(0, wire.remaining());

        EncryptingRecordOutput empty = new EncryptingRecordOutput((byte) 21, tls10.state);
        empty.writeHandshakeRecord(mac, RecordCipher.NULL_INSTANCE);
        // An alert output with nothing written adds no record, leaving three 5-byte headers plus
        // 26 + 22 + 21 = 84 bytes.
        assertEquals(3 * 5 + 26 + 22 + 21, tls10.wire.size());
        assertThrows(RuntimeException.class,
                () -> new EncryptingRecordOutput((byte) 23, tls10.state).writeHandshakeRecord(mac, RecordCipher.NULL_INSTANCE));
    }

    @Test
    void streamRecordIsFlushedBehindHeldAlerts() throws Exception {
        SslRecordOutput record = new SslRecordOutput((byte) 23);
        record.setVersion(ProtocolVersion.TLS10);
        record.write(new byte[] { 'h', 'i' });
        record.addMac(tls10.mac());
        record.encrypt(RecordCipher.NULL_INSTANCE);
        ByteArrayOutputStream held = new ByteArrayOutputStream();
        held.write(new byte[] { 21, 3, 1, 0, 2, 1, 0 });
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The held alert bytes go out before the record, and the holder is emptied.
        record.flushRecord(out, false, held);

        byte[] sent = out.toByteArray();
        assertArrayEquals(new byte[] { 21, 3, 1, 0, 2, 1, 0, 23, 3, 1, 0, 22, 'h', 'i' }, Arrays.copyOf(sent, 14));
        // Seven held bytes, then a 5-byte header and "hi" with its 20-byte MAC.
        assertEquals(7 + 5 + 22, sent.length);
        assertEquals(0, held.size());
        assertTrue(record.isEmpty());
    }

    /** A TLS ClientHello with an empty session id and these cipher suites. */
    private static SslRecordOutput clientHello(RecordLayer hash, byte... suites) throws Exception {
        SslRecordOutput hello = new SslRecordOutput((byte) 22);
        hello.setNegotiatedVersion(ProtocolVersion.SSL20_HELLO);
        hello.setRecordLayer(hash);
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        body.write(new byte[] { 3, 1 });
        body.write(new byte[32]);
        // The session id length is 0, followed by a two-byte suites length whose high byte is zero
        // for these short lists.
        body.write(new byte[] { 0, 0, (byte) suites.length });
        body.write(suites);
        body.write(new byte[] { 1, 0 });
        // Handshake type 1 and a three-byte body length, of which one byte suffices here.
        hello.write(new byte[] { 1, 0, 0, (byte) body.size() });
        body.writeTo(hello);
        return hello;
    }

    @Test
    void firstHelloIsReencodedSslV2Style() throws Exception {
        RecordLayer hash = new RecordLayer("SHA-256");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        clientHello(hash, (byte) 0, (byte) 0x2F, (byte) 0, (byte) 0x35).flushRecord(out, false, null);

        byte[] v2 = out.toByteArray();
        // The SSL 2.0 layout: 0x80 and length 47, type 1, version 3.1, then the lengths of the
        // cipher specs (6, two suites of three bytes), the session id (0) and the challenge (32),
        // followed by each suite behind a zero byte; 9 + 6 + 32 = 47.
        assertArrayEquals(new byte[] { (byte) 0x80, 9 + 6 + 32, 1, 3, 1, 0, 6, 0, 0, 0, 32, 0, 0, 0x2F, 0, 0, 0x35 },
                Arrays.copyOf(v2, 17));
        assertEquals(2 + 9 + 6 + 32, v2.length);
        // The hash covers the SSL 2.0 message without its two-byte header.
        assertArrayEquals(MessageDigest.getInstance("SHA-256").digest(Arrays.copyOfRange(v2, 2, v2.length)), hash.digest());

        // Suites whose second byte is 10 or less need the SSL 2.0 tables, which are hidden and empty.
        SslRecordOutput unmapped = clientHello(new RecordLayer("SHA-256"), (byte) 0, (byte) 0x0A);
        assertThrows(ArrayIndexOutOfBoundsException.class, () -> unmapped.flushRecord(new ByteArrayOutputStream(), false, null));
    }
}
