/*
 * Accumulates one record's body in a ByteArrayOutputStream after a 5-byte gap reserved for the
 * record header, then writes the header and sends the whole record. Handshake bytes are also
 * passed to the RecordLayer, with flushOffset marking how far they have gone. addMac and encrypt
 * work in place on the body, and flushRecord must come after them because it fixes the header
 * length from the final count. The first handshake record, when the negotiated version is
 * SSL20_HELLO and the ClientHello has an empty session id, is rewritten into the two-byte-header
 * SSLv2 hello form. Pending alert bytes may be prepended in the same write, and reset restores the
 * header gap.
 */
package com.ibm.jsse2;

import com.ibm.misc.HexDumpEncoder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;

import javax.net.ssl.SSLException;

class SslRecordOutput extends ByteArrayOutputStream implements RecordSink  {
   private RecordLayer recordLayer;
   /**
    * Index in buf up to which bytes have been passed to recordLayer; it equals count after every
    * flush.
    */
   private int flushOffset;
   /**
    * Stays true until the first flushRecord sends something, so only the very first record can be
    * rewritten in SSLv2 form.
    */
   private boolean firstRecord;
   protected byte contentType;
   ProtocolVersion version = ProtocolVersion.DEFAULT;
   /**
    * Used only in comparison with SSL20_HELLO to choose the SSLv2 hello form.
    */
   private ProtocolVersion negotiatedVersion;
   static final Debug debug;
   /**
    * Indexed by the low byte of a cipher suite; an entry of -1 means the suite gets no extra SSLv2
    * kind.
    */
   private static int[] v2CipherKindHigh;
   private static int[] v2CipherKindLow;
   private static final String[] messages;

   private static int initialCapacity(byte contentType) {
      // Alerts and change-cipher-spec records are small, so they start with 539 bytes; all other
      // types start with 16921.
      return contentType != 20 && contentType != 21 ? 16921 : 539;
   }

   SslRecordOutput(byte contentType) {
      this(contentType, initialCapacity(contentType));
   }

   SslRecordOutput(byte contentType, int initialCapacity) {
      super(initialCapacity);
      this.negotiatedVersion = ProtocolVersion.DEFAULT_HELLO;
      this.firstRecord = true;
      // Body bytes always begin at index 5, so every offset below is 5-based and an empty record
      // has count 5.
      this.count = 5;
      this.contentType = contentType;
      this.flushOffset = this.count;
   }

   synchronized void setVersion(ProtocolVersion version) {
      this.version = version;
   }

   synchronized void setNegotiatedVersion(ProtocolVersion version) {
      this.negotiatedVersion = version;
   }

   @Override
   public synchronized void reset() {
      super.reset();
      this.count = 5;
      // Restores the header gap, so a reset buffer is again empty in the isEmpty sense.
      this.flushOffset = this.count;
   }

   void setRecordLayer(RecordLayer rl) {
      assert this.contentType == 22;
      this.recordLayer = rl;
   }

   void flushPending() {
      // Sends only bytes written since the last flush; for example, flushOffset 5 and count 45
      // pass 40 bytes starting at index 5.
      int len = this.count - this.flushOffset;
      if (len > 0) {
         this.sendBytes(this.buf, this.flushOffset, len);
         this.flushOffset = this.count;
      }

   }

   /**
    * Reads from this.flushOffset rather than the offset argument, and requires recordLayer to have
    * been set by setRecordLayer.
    */
   private void sendBytes(byte[] buf, int offset, int size) {
      if (debug != null && Debug.isOn(messages[3])) {
         try {
            HexDumpEncoder hexDump = new HexDumpEncoder();
            System.out.println(messages[4] + size);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            ByteArrayInputStream bais = new ByteArrayInputStream(buf, this.flushOffset, size);
            hexDump.encodeBuffer(bais, baos);
            System.out.println(baos.toString(messages[1]));
         } catch (IOException e) {
         }
      }

      this.recordLayer.update(buf, this.flushOffset, size);
      this.flushOffset = this.count;
   }

   boolean isEmpty() {
      return this.count == 5;
   }

   boolean isHandshakeType(byte type) {
      // True only for content type 21 with at least two body bytes, comparing the second body byte
      // at index 6.
      if (this.count > 6 && this.contentType == 21) {
         return this.buf[6] == type;
      } else {
         return false;
      }
   }

   void addMac(CipherBox cipherBox) throws IOException {
      // Handshake bytes go to recordLayer first, so the MAC appended next is not part of that
      // update.
      if (this.contentType == 22) {
         this.flushPending();
      }

      if (cipherBox.length() != 0) {
         // The MAC covers the body from index 5 to count, and write appends it, growing count.
         byte[] mac = cipherBox.compute(this.contentType, this.buf, 5, this.count - 5, false);
         this.write(mac);
      }

   }

   void encrypt(RecordCipher recordCipher) {
      int length = this.count - 5;
      int encryptedLength = recordCipher.encrypt(this.buf, 5, length, this.contentType);
      // Encryption runs in place from index 5, and count follows the returned length, which may
      // differ from the plaintext length.
      this.count = 5 + encryptedLength;
   }

   final int availableFragment() {
      // Room left under the 16384-byte body limit; count 1005 leaves 15384, and an overfilled
      // buffer gives a negative value.
      return 16384 - (this.count - 5);
   }

   private void ensureCapacity(int minCapacity) {
      if (minCapacity > this.buf.length) {
         // Grows to exactly the requested size, with no extra headroom.
         this.buf = Arrays.copyOf(this.buf, minCapacity);
      }

   }

   final byte getContentType() {
      return this.contentType;
   }

   void flushRecord(OutputStream out, boolean flushTransport, ByteArrayOutputStream alert) throws IOException {
      // An empty record, holding only the header gap, sends nothing and leaves firstRecord
      // unchanged.
      if (this.count != 5) {
         int fragmentSize = this.count - 5;
         if (fragmentSize < 0) {
            throw new SSLException(messages[9] + fragmentSize);
         } else {
            if (debug != null && (Debug.isOn(messages[5]) || Debug.isOn(messages[7])) && (debug != null && Debug.isOn(messages[5]) || this.getContentType() == 20)) {
               System.out.println(Thread.currentThread().getName() + messages[6] + this.version + " " + ContentType.contentName(this.getContentType()) + messages[8] + fragmentSize);
            }

            if (this.firstRecord && this.isClientHelloPending()) {
               // the first hello is re-encoded with a two-byte record header
               byte[] b = new byte[fragmentSize - 4];
               // Index 9 skips the 5-byte record gap and the 4-byte handshake header, so b holds
               // the hello body starting at its client version.
               System.arraycopy(this.buf, 9, b, 0, b.length);
               this.buildV2ClientHello(b);
               // The SSLv2 form replaces what recordLayer has seen, so it is reset and then fed
               // the rewritten message from index 2, after its two-byte header.
               this.recordLayer.reset();
               this.flushOffset = 2;
               this.flushPending();
               if (debug != null && Debug.isOn(messages[5])) {
                  System.out.println(Thread.currentThread().getName() + messages[10] + messages[8] + (this.count - 2));
               }
            } else {
               this.buf[0] = this.contentType;
               this.buf[1] = this.version.major;
               this.buf[2] = this.version.minor;
               // Stores the body length big-endian; 300, for example, gives 0x01 then 0x2C.
               this.buf[3] = (byte)(fragmentSize >> 8 & 255);
               this.buf[4] = (byte)(fragmentSize & 255);
            }

            this.firstRecord = false;
            int prefixOffset = 0;
            if (flushTransport) {
               // With flushTransport set, the record is written to the alert stream itself and out
               // is unused.
               this.writeRecord(alert, this.buf, 0, this.count, prefixOffset);
            } else {
               if (alert != null && alert.size() > 0) {
                  int size = alert.size();
                  this.ensureCapacity(this.count + size);
                  // Pending alert bytes go in front of the record: the record shifts right by
                  // their size, so 7 alert bytes before a 50-byte record give 57 bytes with the
                  // record at index 7. prefixOffset lets the dump skip them.
                  System.arraycopy(this.buf, 0, this.buf, size, this.count);
                  System.arraycopy(alert.toByteArray(), 0, this.buf, 0, size);
                  this.count += size;
                  alert.reset();
                  prefixOffset = size;
               }

               this.writeRecord(out, this.buf, 0, this.count, prefixOffset);
            }

            this.reset();
         }
      }
   }

   void writeRecord(OutputStream out, byte[] data, int offset, int len, int dataOffset) throws IOException {
      // The stream is flushed after every record, and the debug dump covers only bytes after
      // dataOffset.
      out.write(data, offset, len);
      out.flush();
      if (debug != null && Debug.isOn(messages[0])) {
         try {
            HexDumpEncoder hexDump = new HexDumpEncoder();
            ByteBuffer buf = ByteBuffer.wrap(data, offset + dataOffset, len - dataOffset);
            System.out.println(messages[2] + buf.remaining());
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            hexDump.encodeBuffer(buf, baos);
            System.out.println(baos.toString(messages[1]));
         } catch (IOException e) {
         }
      }

   }

   private boolean isClientHelloPending() {
      // In the TLS layout, buf[5] is the handshake type, where 1 means ClientHello, and buf[43] is
      // the session id length. That length sits after the 5-byte gap, the 4-byte handshake header,
      // 2 version bytes and 32 random bytes, so only hellos with an empty session id qualify.
      return this.firstRecord && this.negotiatedVersion == ProtocolVersion.SSL20_HELLO && this.contentType == 22 && this.buf[5] == 1 && this.buf[43] == 0;
   }

   private void buildV2ClientHello(byte[] b) throws SSLException {
      // In b, the version occupies bytes 0-1, the random bytes 2-33 and the session id length byte
      // 34; the 2-byte suite list length follows the session id.
      int pos = 32 + 2;
      short suitesOffset = (short)(pos + 1 + b[pos]);
      int suitesLength = (b[suitesOffset++] & 255) << 8;
      suitesLength += b[suitesOffset++] & 255;
      int suiteCount = suitesLength / 2;
      int cipherSpecsLength = 0;
      // The first 11 bytes are fixed: a 2-byte length, the message type, 2 version bytes, and
      // 2-byte lengths for the cipher specs, session id and challenge. The specs are appended from
      // index 11.
      this.count = 11;
      int suitePos = suitesOffset;

      for(int i = 0; i < suiteCount; ++i) {
         byte suiteHigh = b[suitePos++];
         byte suiteLow = b[suitePos++];
         cipherSpecsLength += this.appendV2CipherSpecs(suiteHigh, suiteLow);
      }

      this.buf[2] = 1;
      this.buf[3] = b[0];
      this.buf[4] = b[1];
      this.buf[5] = (byte)(cipherSpecsLength >>> 8);
      this.buf[6] = (byte)cipherSpecsLength;
      this.buf[7] = 0;
      this.buf[8] = 0;
      this.buf[9] = 0;
      this.buf[10] = 32;
      // The 32 random bytes of the hello become the challenge, and the session id length is
      // written as 0.
      System.arraycopy(b, 2, this.buf, this.count, 32);
      this.count += 32;
      // The length excludes its own two bytes and gets the high bit set. For example, one unmapped
      // suite gives count 11 + 3 + 32 = 46, so the length is 44 and the header is 0x80, 0x2C.
      this.count -= 2;
      int length = this.count;
      this.buf[0] = (byte)(length >>> 8);
      this.buf[0] = (byte)(this.buf[0] | 128);
      this.buf[1] = (byte)length;
      this.count += 2;
   }

   private int appendV2CipherSpecs(byte suiteHigh, byte suiteLow) {
      // Each suite is written as three bytes at count: 0, then its high and low bytes.
      this.buf[this.count++] = 0;
      this.buf[this.count++] = suiteHigh;
      this.buf[this.count++] = suiteLow;
      int low = suiteLow & 255;
      // The lookup is keyed on the low byte alone, and a mapped suite adds a second 3-byte spec.
      // The return value, 3 or 6, is added to cipherSpecsLength.
      if (low <= 10 && v2CipherKindHigh[low] != -1) {
         this.buf[this.count++] = (byte)v2CipherKindHigh[low];
         this.buf[this.count++] = 0;
         this.buf[this.count++] = (byte)v2CipherKindLow[low];
         return 6;
      } else {
         return 3;
      }
   }

   // Decoding of the obfuscated string constants.
   private static char[] toXorChars(String s) {
      // A one-character string has its char XORed with a constant; other lengths pass through
      // unchanged.
      char[] ca = s.toCharArray();
      if (ca.length == 1) {
         ca[0] ^= 117;
      }

      return ca;
   }

   private static String fromXorChars(char[] ca) {
      for(int i = 0; i < ca.length; ++i) {
         // XORs each char in place with the cycling five-char key and interns the result.
         ca[i] ^= new char[]{'p', 'Q', 'l', ',', 'u'}[i % 5];
      }

      return (new String(ca)).intern();
   }

   static {
      // State loop filling the eleven message slots in index order. Only after that does it assign
      // messages, debug and the two SSLv2 lookup tables.
      int i = 0;
      String[] strings = new String[11];
      String s = "";
      short state = -1;

      decode:
      while(true) {
         String s0 = fromXorChars(toXorChars(s));
         switch(state) {
         case 0:
            strings[i] = s0;
            i = 2;
            s = "";
            state = 1;
            break;
         case 1:
            strings[i] = s0;
            i = 3;
            s = "";
            state = 2;
            break;
         case 2:
            strings[i] = s0;
            i = 4;
            s = "";
            state = 3;
            break;
         case 3:
            strings[i] = s0;
            i = 5;
            s = "";
            state = 4;
            break;
         case 4:
            strings[i] = s0;
            i = 6;
            s = "";
            state = 5;
            break;
         case 5:
            strings[i] = s0;
            i = 7;
            s = "";
            state = 6;
            break;
         case 6:
            strings[i] = s0;
            i = 8;
            s = "";
            state = 7;
            break;
         case 7:
            strings[i] = s0;
            i = 9;
            s = "";
            state = 8;
            break;
         case 8:
            strings[i] = s0;
            i = 10;
            s = "";
            state = 9;
            break;
         case 9:
            strings[i] = s0;
            messages = strings;
            debug = Debug.getInstance(fromXorChars(toXorChars("")));
            v2CipherKindHigh = new int[]{};
            v2CipherKindLow = new int[]{};
            break decode;
         default:
            strings[i] = s0;
            i = 1;
            s = "";
            state = 0;
         }
      }
   }
}
