/*
 * Builds and sends encrypted records through the SocketOutput taken from a ConnectionState.
 * Change-cipher-spec, alert and handshake data use the inherited byte array: writeHandshakeRecord
 * adds the MAC, encrypts and calls flushRecord, which reaches the overridden writeRecord.
 * Application data never touches that array. writeApplicationData cuts one or two fragments
 * straight out of the OutputBuffer's ByteBuffer, and writeFragment MACs and encrypts each in place
 * and writes its 5-byte header last. The deferred flag is only set, cleared and queried here.
 */
package com.ibm.jsse2;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;

final class EncryptingRecordOutput extends SslRecordOutput {
   private SocketOutput output;
   private ConnectionState connectionState;
   private boolean deferred = false;
   private static final String[] messages;

   EncryptingRecordOutput(byte contentType, ConnectionState connectionState) {
      // Content types follow TLS: 20 change_cipher_spec, 21 alert, 22 handshake, 23
      // application_data. Type 23 gets a zero-size array because its records are built in the
      // OutputBuffer instead, and any other type throws.
      super(contentType, sizeForContentType(contentType));
      this.output = connectionState.output;
      this.connectionState = connectionState;
   }

   private static int sizeForContentType(byte contentType) {
      switch(contentType) {
      case 20:
      case 21:
         return 539;
      case 22:
         return 16921;
      case 23:
         return 0;
      default:
         throw new RuntimeException(messages[1] + contentType);
      }
   }

   void setDeferred() {
      this.deferred = true;
   }

   @Override
   public void flush() throws IOException {
      // Flushing writes nothing; it only clears the flag set by setDeferred.
      this.deferred = false;
   }

   boolean isDeferred() {
      return this.deferred;
   }

   private void addMacInto(CipherBox cipherBox, ByteBuffer out) throws IOException {
      // Expects position at the payload start and limit at its end. In both branches the position
      // ends at the end of the data, which writeFragment then takes as the record's new limit.
      if (cipherBox.length() != 0) {
         byte[] mac = cipherBox.compute(this.getContentType(), out, false);
         out.limit(out.limit() + mac.length);
         out.put(mac);
      } else {
         out.position(out.limit());
      }

   }

   void encryptInto(RecordCipher recordCipher, ByteBuffer buffer) {
      recordCipher.encryptBuffer(buffer, this.contentType);
   }

   @Override
   void writeRecord(OutputStream out, byte[] data, int offset, int len, int dataOffset) throws IOException {
      // Ignores out, offset and dataOffset and copies the first len bytes from index 0, which
      // matches how flushRecord calls it, into a new buffer flipped for reading.
      ByteBuffer buffer = (ByteBuffer)ByteBuffer.allocate(len).put(data, 0, len).flip();
      this.output.writeBuffer(buffer);
   }

   void writeHandshakeRecord(CipherBox cipherBox, RecordCipher recordCipher) throws IOException {
      switch(this.getContentType()) {
      case 20:
      case 21:
      case 22:
         // A buffer holding only the header gap sends nothing. The MAC is added before encryption,
         // and flushRecord then fills the header and resets the buffer.
         if (!this.isEmpty()) {
            this.addMac(cipherBox);
            this.encrypt(recordCipher);
            // With a null stream and no transport flush, flushRecord takes its plain path, and the
            // override never touches the stream.
            this.flushRecord(null, false, null);
         }

         return;
      default:
         throw new RuntimeException(messages[0]);
      }
   }

   void writeApplicationData(OutputBuffer outputBuffer, CipherBox cipherBox, RecordCipher recordCipher) throws IOException {
      assert this.getContentType() == 23;
      if (outputBuffer.remaining() != 0) {
         int payloadLength;
         // When splitting, the first record carries exactly one byte and the rest is capped at
         // 16384 - 538 = 15846. For example, 20000 pending bytes give records of 1 and 15846
         // bytes. Without splitting the same input gives 16384 bytes. Either way, the leftover
         // stays in outputBuffer.
         if (this.connectionState.needToSplitPayload(recordCipher, this.version)) {
            this.writeFragment(outputBuffer, cipherBox, recordCipher, 1);
            outputBuffer.nextRecord();
            payloadLength = Math.min(outputBuffer.remaining(), 16384 - 538);
         } else {
            payloadLength = Math.min(outputBuffer.remaining(), 16384);
         }

         // After a split the buffer may already be empty, for example after a one-byte write, so
         // no second record is made.
         if (payloadLength > 0) {
            this.writeFragment(outputBuffer, cipherBox, recordCipher, payloadLength);
         }

      }
   }

   void writeFragment(OutputBuffer outputBuffer, CipherBox cipherBox, RecordCipher recordCipher, int payloadLength) throws IOException {
      ByteBuffer out = outputBuffer.buffer;
      int recordStartPosition = out.position();
      int origLimitPosition = out.limit();
      // Five bytes before the payload are left for the header, which is written last because its
      // length field depends on the MAC and the encryption.
      int payloadStart = recordStartPosition + 5;
      out.position(payloadStart);
      outputBuffer.advance(payloadLength);
      // The position after advance marks the payload end, so the limit is moved there and the
      // position rewound to give addMacInto exactly the payload.
      out.limit(out.position());
      out.position(payloadStart);
      this.addMacInto(cipherBox, out);
      out.limit(out.position());
      out.position(payloadStart);
      this.encryptInto(recordCipher, out);
      if (debug != null && (Debug.isOn(messages[3]) || Debug.isOn(messages[5])) && (debug != null && Debug.isOn(messages[3]) || this.getContentType() == 20)) {
         System.out.println(Thread.currentThread().getName() + messages[4] + this.version + " " + ContentType.contentName(this.getContentType()) + messages[2] + payloadLength);
      }

      // Length counts the encrypted payload plus MAC and any growth from encryption; 1000, for
      // example, is stored as 0x03 then 0xE8.
      int length = out.limit() - payloadStart;
      out.put(recordStartPosition, this.getContentType());
      out.put(recordStartPosition + 1, this.version.major);
      out.put(recordStartPosition + 2, this.version.minor);
      out.put(recordStartPosition + 3, (byte)(length >> 8));
      out.put(recordStartPosition + 4, (byte)length);
      // Restores the caller's limit so that data beyond this record stays visible for the next
      // fragment.
      out.limit(origLimitPosition);
   }

   // Decoding of the obfuscated string constants.
   private static String fromXorChars(char[] ca) {
      for(int i = 0; i < ca.length; ++i) {
         ca[i] ^= new char[]{19, 59, 80, 94, 121}[i % 5];
      }

      return (new String(ca)).intern();
   }

   static {
      // State loop filling all six message slots in index order 0 to 5 before publishing the
      // array.
      int i = 0;
      String[] strings = new String[6];
      String s = "";
      short state = -1;

      decode:
      while(true) {
         String s0 = fromXorChars(s.toCharArray());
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
            messages = strings;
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
