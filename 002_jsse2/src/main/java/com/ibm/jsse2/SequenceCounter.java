package com.ibm.jsse2;

/** A record sequence number: 64 bits, big-endian, starting at zero. */
final class SequenceCounter {

    private long value;

    byte[] getBytes() {
        byte[] bytes = new byte[8];
        for (int i = 7, v = 0; i >= 0; i--, v += 8) {
            bytes[i] = (byte) (value >>> v);
        }
        return bytes;
    }

    void increment() {
        value++;
    }
}
