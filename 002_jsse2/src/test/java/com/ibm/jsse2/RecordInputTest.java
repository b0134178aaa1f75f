/*
 * Tests the incoming side against bytes the writing side produced at TLS 1.1: framing by
 * TlsInputRecord, decryption and MAC checks, streaming through AppDataInputStream over a
 * TransportConnection, and failure on tampering. The last test builds TLS 1.0 AES/CBC fragments by
 * hand to reach the padding and MAC errors.
 */
package com.ibm.jsse2;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.net.ssl.SSLException;

import org.junit.jupiter.api.Test;

class RecordInputTest {

    private final RecordFixture tls11 = new RecordFixture(ProtocolVersion.TLS11);

    /** A handshake record, then application data, as they go out at TLS 1.1. */
    private byte[] sent(String text) throws Exception {
        RecordCipher cipher = tls11.cipher(true);
        CipherBox mac = tls11.mac();
        // The alert goes first and shares its cipher and CipherBox with the data record after it,
        // so a reader must take both records in that order.
        tls11.writeRecord((byte) 21, new byte[] { 1, 0 }, mac, cipher);
        ByteBuffer net = ByteBuffer.allocate(1024);
        EncryptingRecordOutput out = new EncryptingRecordOutput((byte) 23, tls11.state);
        out.setVersion(ProtocolVersion.TLS11);
        out.writeApplicationData(new OutputBuffer(ByteBuffer.wrap(text.getBytes(StandardCharsets.UTF_8)), net), mac, cipher);
        net.flip();
        tls11.state.output.writeBuffer(net);
        return tls11.wire.toByteArray();
    }

    private AppDataInputStream reader(byte[] sent) throws Exception {
        return new AppDataInputStream(new TransportConnection(new ByteArrayInputStream(sent), tls11.state, tls11.mac(), tls11.cipher(false)));
    }

    @Test
    void incomingBytesAreFramedIntoRecords() throws Exception {
        TlsInputRecord record = new TlsInputRecord(tls11.state);
        // Four bytes fall short of a five-byte header, so the length is -1, meaning more input is
        // needed.
        assertEquals(-1, record.getPacketLength(ByteBuffer.wrap(new byte[] { 22, 3, 2, 0 })));
        // A first byte with the high bit set is read as a two-byte header whose length, 0x12,
        // leaves out the header: 2 + 18 = 20.
        assertEquals(2 + 0x12, record.getPacketLength(ByteBuffer.wrap(new byte[] { (byte) 0x80, 0x12, 1, 3, 1 })));
        assertThrows(SSLException.class, () -> record.getPacketLength(ByteBuffer.wrap(new byte[] { 22, 3, 0, 0, 1 })));

        ByteBuffer in = ByteBuffer.wrap(sent("framed"));
        int alertLength = record.getPacketLength(in);
        // The alert at TLS 1.1 is a 16-byte explicit IV, 2 data bytes and a 20-byte HMAC-SHA1, 38
        // bytes padded to three AES blocks, 48, after the 5-byte header.
        assertEquals(5 + 48, alertLength);
        // For the alert the returned fragment is empty because its bytes stay inside the record,
        // yet the buffer still moves past the whole record.
        assertEquals(0, record.readRecord(in).remaining());
        assertEquals(21, record.contentType());
        assertEquals(alertLength, in.position());

        int dataLength = record.getPacketLength(in);
        ByteBuffer fragment = record.readRecord(in);
        assertEquals(23, record.contentType());
        assertEquals(dataLength - 5, fragment.remaining());
        assertEquals(in.limit(), in.position());
    }

    @Test
    void recordIsDecryptedAndVerified() throws Exception {
        byte[] sent = sent("plaintext back");
        TlsInputRecord record = new TlsInputRecord(tls11.state);
        CipherBox mac = tls11.mac();
        RecordCipher cipher = tls11.cipher(false);
        ByteBuffer in = ByteBuffer.wrap(sent);
        record.readRecord(in);
        // The alert is decrypted inside the record, so the call returns nothing and readAllBytes
        // gives its two bytes; this also moves the reading cipher and CipherBox past the alert
        // before the data record.
        assertEquals(0, record.decryptRecord(mac, cipher, ByteBuffer.allocate(0)).remaining());
        assertArrayEquals(new byte[] { 1, 0 }, record.readAllBytes());
        ByteBuffer plain = record.decryptRecord(mac, cipher, record.readRecord(in));
        assertEquals("plaintext back", StandardCharsets.UTF_8.decode(plain).toString());

        // Flips one bit 20 bytes from the end, inside the data record's second-to-last AES block;
        // CBC decryption garbles that block and flips one bit of the last one, so the padding or
        // MAC check must fail.
        sent[sent.length - 20] ^= 1;
        TlsInputRecord tampered = new TlsInputRecord(tls11.state);
        ByteBuffer again = ByteBuffer.wrap(sent);
        CipherBox mac2 = tls11.mac();
        RecordCipher cipher2 = tls11.cipher(false);
        tampered.readRecord(again);
        // A null fragment serves for the alert as the empty buffer did above, bringing the fresh
        // cipher and CipherBox up to the data record.
        tampered.decryptRecord(mac2, cipher2, null);
        ByteBuffer fragment = tampered.readRecord(again);
        assertThrows(BadPaddingException.class, () -> tampered.decryptRecord(mac2, cipher2, fragment));
    }

    @Test
    void applicationDataStreamsToTheEnd() throws Exception {
        try (AppDataInputStream in = reader(sent("0123456789"))) {
            assertEquals('0', in.read());
            // One of ten characters has been read, so nine are buffered; skipping four leaves five
            // for the bulk read.
            assertEquals(9, in.available());
            assertEquals(4, in.skip(4));
            byte[] rest = new byte[10];
            assertEquals(5, in.read(rest, 0, 10));
            assertEquals("56789", new String(rest, 0, 5, StandardCharsets.US_ASCII));
            assertEquals(-1, in.read());
            assertEquals(0, in.available());
        }
    }

    @Test
    void tamperedRecordFailsTheStreamAndClosesIt() throws Exception {
        byte[] sent = sent("tampered");
        sent[sent.length - 1] ^= 1;
        AppDataInputStream in = reader(sent);
        // The failure reaches the caller as an SSLException around the BadPaddingException,
        // matching how TransportConnection.handleException wraps it, and the stream is closed, so
        // the next read returns -1.
        SSLException e = assertThrows(SSLException.class, in::read);
        assertInstanceOf(BadPaddingException.class, e.getCause());
        assertEquals(-1, in.read());
    }

    @Test
    void sslV2RecordIsRefusedWithTheV2Error() throws Exception {
        AppDataInputStream in = reader(new byte[] { (byte) 0x80, 3, 1, 3, 1 });
        assertThrows(SSLException.class, in::read);
        // The read fails, and the five bytes on the wire are the SSL 2.0 error the incoming side
        // queued, sent before the connection closed.
        assertArrayEquals(new byte[] { (byte) 0x80, 3, 0, 0, 1 }, tls11.wire.toByteArray());
    }

    /** An AES/CBC fragment at TLS 1.0 whose plaintext is the given blocks, and an input record holding it. */
    private InputRecord record(byte[] plain) throws Exception {
        // NoPadding keeps the test's bytes as the whole plaintext, so each case must fill whole
        // 16-byte blocks.
        Cipher aes = Cipher.getInstance("AES/CBC/NoPadding");
        aes.init(Cipher.ENCRYPT_MODE, tls11.key, tls11.iv);
        byte[] fragment = aes.doFinal(plain);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        bytes.write(new byte[] { 23, 3, 1, 0, (byte) fragment.length });
        bytes.write(fragment);
        InputRecord record = new InputRecord();
        record.read(new ByteArrayInputStream(bytes.toByteArray()), null);
        return record;
    }

    @Test
    void paddingAndMacErrors() throws Exception {
        RecordFixture tls10 = new RecordFixture(ProtocolVersion.TLS10);
        // Decrypts with the key and IV the fragments were made with; at TLS 1.0 the CBC state
        // carries across records, so each case below gets a new cipher starting from the IV.
        RecordCipher cipher = RecordCipher.create(ProtocolVersion.TLS10, CipherSuites.AES_128_CBC, tls11.key, tls11.iv, null, false);
        CipherBox mac = tls10.mac();

        byte[] badPadding = new byte[32];
        // A last byte of 3 asks for three padding bytes of value 3 before it, but byte 30 is 2.
        badPadding[31] = 3;
        badPadding[30] = 2;
        assertThrows(BadPaddingException.class, () -> record(badPadding).decrypt(mac, cipher));

        byte[] padTooLong = new byte[32];
        // Every byte being 40 asks for 41 padding bytes, more than the 32-byte fragment holds.
        Arrays.fill(padTooLong, (byte) 40);
        RecordCipher cipher2 = RecordCipher.create(ProtocolVersion.TLS10, CipherSuites.AES_128_CBC, tls11.key, tls11.iv, null, false);
        assertThrows(BadPaddingException.class, () -> record(padTooLong).decrypt(mac, cipher2));

        byte[] wrongMac = new byte[32];
        // Eight bytes of 7 form valid padding, leaving 24 bytes: 4 of data and a 20-byte MAC of
        // zeros that does not match.
        Arrays.fill(wrongMac, 24, 32, (byte) 7);
        RecordCipher cipher3 = RecordCipher.create(ProtocolVersion.TLS10, CipherSuites.AES_128_CBC, tls11.key, tls11.iv, null, false);
        assertThrows(BadPaddingException.class, () -> record(wrongMac).decrypt(mac, cipher3));

        assertEquals(false, cipher3.isComplete(20, 16));
        // A 16-byte fragment, one AES block and shorter than the 20-byte HMAC-SHA1 tag, is refused
        // too.
        assertThrows(BadPaddingException.class, () -> new TlsInputRecord(tls10.state).decryptRecord(mac, cipher3, ByteBuffer.allocate(16)));
    }
}
