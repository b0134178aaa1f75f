/*
 * Supplies an InputStream of application data that is pulled record by record from a
 * TransportConnection. Each read refills the pending ContentType buffer through
 * connection.readRecord until it holds bytes or the connection closes, then copies out no more
 * than the caller asked for. Any failure is passed to connection.handleException, and the read
 * then reports end of stream. A system property, read once when the class loads, decides whether
 * available also counts the bytes the connection still holds.
 */
package com.ibm.jsse2;

import java.io.IOException;
import java.io.InputStream;
import java.security.AccessController;
import java.security.PrivilegedAction;

class AppDataInputStream extends InputStream {
   /**
    * Scratch space for skip, whose contents are thrown away; all instances share it, and its
    * 1024-byte size matches the chunk size skip uses.
    */
   private static final byte[] skipBuffer = new byte[1024];
   private TransportConnection connection;
   /**
    * Holds the unread part of the current record; only connection.readRecord refills it.
    */
   ContentType pending = new ContentType();
   /**
    * Reused by the one-byte read so that it goes through the same bulk read path.
    */
   private final byte[] singleByte = new byte[1];
   private static final Debug debug = Debug.getInstance(fromXorChars(toXorChars("")));
   private static boolean includeConnectionBytes;
   private static final String[] messages;

   AppDataInputStream(TransportConnection connection) {
      this.connection = connection;
   }

   @Override
   public int available() throws IOException {
      // Returns 0 when the connection is closed or pending is invalid. For example, with 10 bytes
      // pending and 20 held by the connection, it returns 30 if includeConnectionBytes is set and
      // 10 otherwise.
      return !this.connection.isClosed() && this.pending.isValid() ? (includeConnectionBytes ? this.pending.available() + this.connection.pendingBytes() : this.pending.available()) : 0;
   }

   @Override
   public synchronized int read() throws IOException {
      // With len 1 the bulk read returns only 1 or -1, and the mask maps the byte to 0..255 so
      // that 0xFF is not taken for end of stream.
      return this.read(this.singleByte, 0, 1) <= 0 ? -1 : this.singleByte[0] & 255;
   }

   @Override
   public synchronized int read(byte[] buf, int off, int len) throws IOException {
      if (buf == null) {
         throw new NullPointerException();
      } else if (off >= 0 && len >= 0 && len <= buf.length - off) {
         if (this.connection.isClosed()) {
            return -1;
         } else {
            try {
               int r;
               int len0;
               do {
                  // A record may carry no data, so records keep being read until pending has bytes
                  // or the connection closes; a zero-length request also waits here.
                  while(this.pending.available() == 0) {
                     this.connection.readRecord(this.pending);
                     if (this.connection.isClosed()) {
                        return -1;
                     }
                  }

                  r = Math.min(len, this.pending.available());
                  len0 = this.pending.read(buf, off, r);
                  if (len == 0 && len0 == 0) {
                     return 0;
                  }

                  // A copy of zero bytes while data is pending is logged and the loop tries again.
                  if (len0 == 0 && debug != null && Debug.isOn(messages[1])) {
                     System.out.println(messages[0]);
                  }
               } while(len0 == 0);

               return len0;
            } catch (Exception ex) {
               // If handleException returns normally, the caller sees end of stream.
               this.connection.handleException(ex);
               return -1;
            }
         }
      } else {
         throw new IndexOutOfBoundsException();
      }
   }

   @Override
   public synchronized long skip(long n) throws IOException {
      long skipped = 0L;
      while(n > 0L) {
         // Works in chunks of at most 1024 bytes and stops at the first non-positive read. For
         // example, n = 2500 reads 1024, 1024 and 452. If n is zero or negative, it returns 0.
         int len = (int)Math.min(n, 1024L);
         len = this.read(skipBuffer, 0, len);
         if (len <= 0) {
            break;
         }

         n -= len;
         skipped += len;
      }

      return skipped;
   }

   @Override
   public void close() throws IOException {
      // Closing the stream closes the whole connection, not just this input side.
      this.connection.close();
   }

   // Decoding of the obfuscated string constants.
   private static char[] toXorChars(String s) {
      // A one-character string has its only char XORed with a constant, and longer strings pass
      // through unchanged before fromXorChars applies its repeating key.
      char[] ca = s.toCharArray();
      if (ca.length == 1) {
         ca[0] ^= 67;
      }

      return ca;
   }

   private static String fromXorChars(char[] ca) {
      for(int i = 0; i < ca.length; ++i) {
         // Each char is XORed in place with the five-char key, cycling by index, and the result is
         // interned.
         ca[i] ^= new char[]{'R', 'A', 'u', 'W', 'C'}[i % 5];
      }

      return (new String(ca)).intern();
   }

   private static String fromPropertyXorChars(char[] ca) {
      for(int i = 0; i < ca.length; ++i) {
         ca[i] ^= new char[]{50, 18, 73, 77, 80}[i % 5];
      }

      return (new String(ca)).intern();
   }

   static {
      // Two-step state loop: state -1 fills messages[0], state 0 fills messages[1] and then
      // publishes the array before the property check, which reads messages[1].
      int i = 0;
      String[] strings = new String[2];
      String s = "";
      short state = -1;

      decode:
      while(true) {
         String s0 = fromXorChars(toXorChars(s));
         switch(state) {
         case 0:
            strings[i] = s0;
            messages = strings;
            // The lookup runs inside doPrivileged so that it uses this class's own permissions
            // when a security manager is installed.
            String value = (String)AccessController.doPrivileged(new PrivilegedAction() {
               private static final String[] propertyStrings;

               static {
                  int i = 0;
                  String[] strings = new String[2];
                  String s = "";
                  short state = -1;

                  decodeProperty:
                  while(true) {
                     String s0 = fromPropertyXorChars(s.toCharArray());
                     switch(state) {
                     case 0:
                        strings[i] = s0;
                        propertyStrings = strings;
                        break decodeProperty;
                     default:
                        strings[i] = s0;
                        i = 1;
                        s = "";
                        state = 0;
                     }
                  }
               }

               @Override
               public Object run() {
                  // propertyStrings[1] is the property name and propertyStrings[0] the default
                  // value returned when the property is unset.
                  return System.getProperties().getProperty(propertyStrings[1], propertyStrings[0]);
               }
            });
            // The comparison ignores case; any other value, including the default, leaves the flag
            // false.
            if (fromXorChars(toXorChars("")).equalsIgnoreCase(value)) {
               if (debug != null && Debug.isOn(messages[1])) {
                  System.out.println(fromXorChars(toXorChars("")));
               }

               includeConnectionBytes = true;
            } else {
               includeConnectionBytes = false;
            }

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
