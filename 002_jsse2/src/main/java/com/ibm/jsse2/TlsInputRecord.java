/*
 * Parses incoming TLS records from a ByteBuffer, returning application-data records as payload
 * slices and passing every other record to the inherited stream parser. readRecord picks the path
 * and sets inHandshake, which changes what contentType reports and whether decryptRecord works on
 * the buffer or on the inherited record state. Before the first TLS record, getPacketLength also
 * accepts an SSLv2-style two-byte header. writeRecord queues outgoing records on the connection's
 * writer rather than writing to the given stream.
 */
package com.ibm.jsse2;

import com.ibm.misc.HexDumpEncoder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;

import javax.crypto.BadPaddingException;
import javax.net.ssl.SSLException;

final class TlsInputRecord extends InputRecord
{
	/**
	 * Supplies the writer that writeRecord queues records on.
	 */
	private ConnectionState engine;
	/**
	 * Shared zero-length result returned when the inherited parser consumed the record.
	 */
	private static ByteBuffer emptyBuffer = ByteBuffer.allocate(0);
	/**
	 * Set by readRecord: true for records fed to the inherited parser, false for application data
	 * returned as a slice.
	 */
	private boolean inHandshake;
	private static final String[] strings;

	TlsInputRecord(final ConnectionState engine) {
		this.engine = engine;
	}

	@Override
	byte contentType() {
		// Outside handshake mode the type is always application data (23), and that is the type
		// fed into MAC computation.
		return this.inHandshake ? super.contentType() : 23;
	}

	int getPacketLength(final ByteBuffer byteBuffer) throws SSLException {
		// Returns -1 until a full header is available, so the caller can wait for more bytes.
		if (byteBuffer.remaining() < HEADER_SIZE) {
			return -1;
		}
		final int position = byteBuffer.position();
		final byte value = byteBuffer.get(position);
		int n;
		// Before any TLS record, a first byte other than handshake (22) or alert (21) is read as
		// an SSLv2 header; only the two-byte form with message byte 1 or 4 passes.
		if (!this.started && value != 22 && value != 21) {
			final boolean twoByteHeader = (value & 0x80) != 0x0;
			if (!twoByteHeader || (byteBuffer.get(position + 2) != 1 && byteBuffer.get(position + 2) != 4)) {
				throw new SSLException(TlsInputRecord.strings[9]);
			}
			final ProtocolVersion version = ProtocolVersion.valueOf(byteBuffer.get(position + 3), byteBuffer.get(position + 4));
			if ((version.version < ProtocolVersion.MIN.version || version.major > ProtocolVersion.MAX.major) && version.version != ProtocolVersion.SSL20_HELLO.version) {
				throw new SSLException(TlsInputRecord.strings[3] + version);
			}
			// A two-byte header of 0x80 0x2E gives (0 << 8) + 46 + 2 = 48 bytes in total.
			n = ((value & (twoByteHeader ? 127 : 63)) << 8) + (byteBuffer.get(position + 1) & 0xFF) + (twoByteHeader ? 2 : 3);
		} else {
			final ProtocolVersion version = ProtocolVersion.valueOf(byteBuffer.get(position + 1), byteBuffer.get(position + 2));
			if (version.version < ProtocolVersion.MIN.version || version.major > ProtocolVersion.MAX.major) {
				throw new SSLException(TlsInputRecord.strings[3] + version);
			}
			this.started = true;
			// Adds the 16-bit length field to the header size, so length bytes 0x01 0x00 give 256
			// + HEADER_SIZE.
			n = ((byteBuffer.get(position + 3) & 0xFF) << 8) + (byteBuffer.get(position + 4) & 0xFF) + HEADER_SIZE;
		}
		return n;
	}

	ByteBuffer decryptRecord(final CipherBox cipherBox, final RecordCipher recordCipher, final ByteBuffer byteBuffer) throws BadPaddingException {
		// Handshake records are held in the inherited record state, so decryption happens there
		// and the buffer is left alone.
		if (this.inHandshake) {
			this.decrypt(cipherBox, recordCipher);
			return TlsInputRecord.emptyBuffer;
		}
		BadPaddingException ex = null;
		final int macSize = cipherBox.macSize();
		final int remaining = byteBuffer.remaining();
		if (!recordCipher.isNull()) {
			if (!recordCipher.isComplete(macSize, remaining)) {
				throw new BadPaddingException(TlsInputRecord.strings[5]);
			}
			// A padding failure is held rather than thrown so the MAC is still checked; the first
			// error found is the one thrown.
			try {
				recordCipher.decryptBuffer(byteBuffer, macSize, this.contentType());
			}
			catch (BadPaddingException ex2) {
				ex = ex2;
			}
			finally {
				byteBuffer.rewind();
			}
		}
		if (macSize != 0) {
			int contentEnd = byteBuffer.limit() - macSize;
			if (byteBuffer.remaining() < macSize) {
				if (ex == null) {
					ex = new BadPaddingException(TlsInputRecord.strings[8]);
				}
				// If the decrypted data is shorter than a MAC, the pre-decryption length is
				// restored so the MAC step still runs over that many bytes.
				contentEnd = remaining - macSize;
				byteBuffer.limit(remaining);
			}
			if (macDiffers(this.contentType(), byteBuffer, cipherBox, false) && ex == null) {
				ex = new BadPaddingException(TlsInputRecord.strings[6]);
			}
			if (recordCipher.isExplicitIv()) {
				// Extra MAC work over the scratch buffer keeps the timing independent of the outcome.
				final int dummyLength = this.dummyMacLength(cipherBox, remaining, contentEnd);
				if (dummyLength > buf.length) {
					throw new RuntimeException(TlsInputRecord.strings[7]);
				}
				this.computeMac(this.contentType(), buf, 0, dummyLength, cipherBox, true);
			}
			// Drops the MAC so the returned slice holds only the content.
			byteBuffer.limit(contentEnd);
		}
		if (ex != null) {
			throw ex;
		}
		return byteBuffer.slice();
	}

	// Returns true when the trailing MAC does not match the computed one.
	private static boolean macDiffers(final byte contentType, final ByteBuffer byteBuffer, final CipherBox cipherBox, final boolean timingOnly) {
		final int macSize = cipherBox.macSize();
		final int limit = byteBuffer.limit();
		int macStart = limit - macSize;
		// The MAC is computed over everything before the trailing macSize bytes.
		byteBuffer.limit(macStart);
		final byte[] mac = cipherBox.compute(contentType, byteBuffer, timingOnly);
		if (mac == null || macSize != mac.length) {
			throw new RuntimeException(TlsInputRecord.strings[4]);
		}
		byteBuffer.position(macStart);
		byteBuffer.limit(limit);
		try {
			return compareBytes(byteBuffer, mac)[0] != 0;
		}
		finally {
			// Leaves the buffer rewound with its limit at the MAC start.
			byteBuffer.rewind();
			macStart = limit - macSize;
			byteBuffer.limit(macStart);
		}
	}

	// Counts mismatching (index 0) and matching (index 1) bytes.
	private static int[] compareBytes(final ByteBuffer byteBuffer, final byte[] expected) {
		final int[] counts = { 0, 0 };
		// Every byte is compared with no early exit, so the loop's length depends only on the MAC
		// size.
		for (int i = 0; i < expected.length; ++i) {
			if (byteBuffer.get() != expected[i]) {
				++counts[0];
			}
			else {
				++counts[1];
			}
		}
		return counts;
	}

	@Override
	void writeRecord(final OutputStream out, final byte[] data, final int offset, final int length) throws IOException {
		// Copies the bytes into a new buffer, flipped for reading, before queuing it.
		final ByteBuffer record = (ByteBuffer) ByteBuffer.allocate(length).put(data, 0, length).flip();
		this.engine.writer.enqueue(record);
	}

	ByteBuffer readRecord(final ByteBuffer byteBuffer) throws IOException {
		// A record is sliced out directly only after a TLS header has been seen and only when it
		// is application data.
		if (this.started && byteBuffer.get(byteBuffer.position()) == 23) {
			this.inHandshake = false;
			final int position = byteBuffer.position();
			final int limit = byteBuffer.limit();
			final ProtocolVersion version = ProtocolVersion.valueOf(byteBuffer.get(position + 1), byteBuffer.get(position + 2));
			if (version.version < ProtocolVersion.MIN.version || version.major > ProtocolVersion.MAX.major) {
				throw new SSLException(TlsInputRecord.strings[3] + version);
			}
			final int packetLength = this.getPacketLength(byteBuffer);
			assert packetLength > 0;
			if (this.debug != null && Debug.isOn(TlsInputRecord.strings[1])) {
				try {
					final HexDumpEncoder hexDumpEncoder = new HexDumpEncoder();
					byteBuffer.limit(position + packetLength);
					final ByteBuffer duplicate = byteBuffer.duplicate();
					System.out.println(TlsInputRecord.strings[2] + packetLength);
					final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
					hexDumpEncoder.encodeBuffer(duplicate, byteArrayOutputStream);
					System.out.println(byteArrayOutputStream.toString(TlsInputRecord.strings[0]));
				}
				catch (IOException ex) {}
			}
			// The slice runs from after the header to the record end; the position then moves past
			// the record and the limit is restored, leaving the caller's buffer at the next
			// record.
			byteBuffer.position(position + HEADER_SIZE);
			byteBuffer.limit(position + packetLength);
			final ByteBuffer slice = byteBuffer.slice();
			byteBuffer.position(byteBuffer.limit());
			byteBuffer.limit(limit);
			return slice;
		}
		this.inHandshake = true;
		// Other records go to the inherited reader through a stream view of the buffer.
		this.read(new ByteBufferInputStream(byteBuffer), null);
		return TlsInputRecord.emptyBuffer;
	}

	static {
		// Each entry is unmasked once at class load into an interned message used by the checks
		// above.
		final String[] encoded = { "", "", "", "", "", "", "", "", "", "" };
		strings = new String[encoded.length];
		for (int i = 0; i < encoded.length; ++i) {
			// Each character is unmasked with a five-value rotating XOR key.
			final char[] chars = encoded[i].toCharArray();
			for (int j = 0; j < chars.length; ++j) {
				final int key;
				switch (j % 5) {
					case 0:
						key = 32;
						break;
					case 1:
						key = 86;
						break;
					case 2:
						key = 59;
						break;
					case 3:
						key = 119;
						break;
					default:
						key = 122;
						break;
				}
				chars[j] = (char) (chars[j] ^ key);
			}
			strings[i] = new String(chars).intern();
		}
	}
}
