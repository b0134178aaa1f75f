/*
 * The example: application data encrypted with AES/CBC and MACed with HMAC-SHA1 at TLS 1.0 (with
 * the 1/n-1 split) and TLS 1.1, written through EncryptingRecordOutput and SslRecordOutput, read
 * back through TlsInputRecord and AppDataInputStream, then once more with one byte flipped; and a
 * Kerberos premaster secret.
 */
package com.ibm.jsse2;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HexFormat;

import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import com.ibm.jsse2.krb5.KerberosSecretExample;

/**
 * For each version, writes records into an in-memory wire, then reads them back with new
 * reading-side objects built from the same keys and IV.
 */
public final class RecordLayerExample {

    private RecordLayerExample() {
    }

    public static void main(String[] args) throws Exception {
        SecureRandom random = new SecureRandom();
        // 16 random bytes for the AES-128 key, 20 for the HMAC-SHA1 key and 16 for the IV; all
        // three are reused for both versions.
        SecretKey key = new SecretKeySpec(random.generateSeed(16), "AES");
        SecretKey macKey = new SecretKeySpec(random.generateSeed(20), "HmacSHA1");
        IvParameterSpec iv = new IvParameterSpec(random.generateSeed(16));

        for (ProtocolVersion version : new ProtocolVersion[] { ProtocolVersion.TLS10, ProtocolVersion.TLS11 }) {
            ByteArrayOutputStream wire = new ByteArrayOutputStream();
            // A new wire and connection state for each version, so each pass reads back only its
            // own records.
            ConnectionState state = new ConnectionState(new SocketOutput(wire));
            // Created with true here, while readAll creates the reading side's cipher with false.
            RecordCipher cipher = RecordCipher.create(version, CipherSuites.AES_128_CBC, key, iv, random, true);
            // One CipherBox serves every record of this pass, and its sequence number advances
            // with each MAC, so the reader, starting again at zero, must see the records in this
            // same order.
            CipherBox mac = new CipherBox(version, "HmacSHA1", macKey);

            // A connection's first record is a handshake record: here a Finished message.
            EncryptingRecordOutput handshake = new EncryptingRecordOutput((byte) 22, state);
            handshake.setVersion(version);
            RecordLayer handshakeHash = new RecordLayer("SHA-256");
            handshake.setRecordLayer(handshakeHash);
            // Message type 20, then a three-byte length of 12, then 12 bytes of body.
            handshake.write(new byte[] { 20, 0, 0, 12, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12 });
            handshake.writeHandshakeRecord(mac, cipher);

            EncryptingRecordOutput records = new EncryptingRecordOutput((byte) 23, state);
            records.setVersion(version);
            // Room for two full records, enough when the data is split into a one-byte record and
            // the rest.
            ByteBuffer net = ByteBuffer.allocate(2 * InputRecord.MAX_RECORD_SIZE);
            records.writeApplicationData(new OutputBuffer(utf8("Records from a ByteBuffer. "), net), mac, cipher);
            // flip makes the records just written the readable range before they go to the wire.
            net.flip();
            state.output.writeBuffer(net);

            SslRecordOutput stream = new SslRecordOutput((byte) 23);
            stream.setVersion(version);
            stream.write("A record from the stream.".getBytes(StandardCharsets.UTF_8));
            stream.addMac(mac);
            stream.encrypt(cipher);
            stream.flushRecord(wire, false, null);

            byte[] sent = wire.toByteArray();
            // The handshake hash is printed from a clone of the digest, so the running hash is not
            // finished by printing it.
            System.out.println(version + ": " + sent.length + " bytes sent" + (state.needToSplitPayload(cipher, version) ? ", 1/n-1 split" : "")
                    + ", handshake hash " + HexFormat.of().formatHex(handshakeHash.digest()));
            System.out.println("  read back: " + new String(readAll(sent, version, key, macKey, iv, random), StandardCharsets.UTF_8));
            // Flipping one bit of the last byte corrupts the final record, so reading it again
            // must fail; the failure arrives as an IOException whose cause is printed.
            sent[sent.length - 1] ^= 1;
            try {
                readAll(sent, version, key, macKey, iv, random);
            } catch (IOException e) {
                System.out.println("  one byte flipped: " + e.getCause());
            }
        }
        KerberosSecretExample.run(random);
    }

    private static ByteBuffer utf8(String s) {
        return ByteBuffer.wrap(s.getBytes(StandardCharsets.UTF_8));
    }

    private static byte[] readAll(byte[] sent, ProtocolVersion version, SecretKey key, SecretKey macKey, IvParameterSpec iv,
            SecureRandom random) throws Exception {
        ConnectionState state = new ConnectionState(new SocketOutput(new ByteArrayOutputStream()));
        // The reading side gets its own CipherBox, whose sequence number starts at zero just as
        // the writer's did.
        TransportConnection connection = new TransportConnection(new ByteArrayInputStream(sent), state,
                new CipherBox(version, "HmacSHA1", macKey), RecordCipher.create(version, CipherSuites.AES_128_CBC, key, iv, random, false));
        try (AppDataInputStream in = new AppDataInputStream(connection)) {
            // Reads until the wire data ends; a failed MAC or bad padding surfaces from this call.
            return in.readAllBytes();
        }
    }
}
