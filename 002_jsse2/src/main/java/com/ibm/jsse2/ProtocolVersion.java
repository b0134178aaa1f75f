/*
 * Each version is a 16-bit number split into a major high byte and a minor low byte. The constants
 * cover the known versions, and MIN, MAX, DEFAULT and DEFAULT_HELLO alias them, so they compare
 * with == as well. valueOf rebuilds the number from wire bytes and falls back to a named new
 * instance for anything unknown.
 */
package com.ibm.jsse2;

/**
 * A record-layer protocol version. valueOf gives one instance per known
 * version, so known versions may be compared with ==.
 */
public final class ProtocolVersion {

    public static final ProtocolVersion NONE = new ProtocolVersion(-1, "NONE");
    public static final ProtocolVersion SSL20_HELLO = new ProtocolVersion(0x0002, "SSLv2Hello");
    public static final ProtocolVersion TLS10 = new ProtocolVersion(0x0301, "TLSv1");
    public static final ProtocolVersion TLS11 = new ProtocolVersion(0x0302, "TLSv1.1");
    public static final ProtocolVersion TLS12 = new ProtocolVersion(0x0303, "TLSv1.2");

    public static final ProtocolVersion MIN = TLS10;
    public static final ProtocolVersion MAX = TLS12;
    public static final ProtocolVersion DEFAULT = TLS12;
    public static final ProtocolVersion DEFAULT_HELLO = TLS10;

    public final int version;
    public final byte major;
    public final byte minor;
    private final String name;

    private ProtocolVersion(int version, String name) {
        this.version = version;
        // 0x0303 gives major 3 and minor 3; NONE's -1 gives 0xFF for both bytes.
        this.major = (byte) (version >>> 8);
        this.minor = (byte) version;
        this.name = name;
    }

    public static ProtocolVersion valueOf(byte major, byte minor) {
        // Both bytes are masked to unsigned before joining, so major 3 and minor 1 give 0x0301,
        // which is TLS10.
        int version = ((major & 0xFF) << 8) | (minor & 0xFF);
        // NONE is not searched, so the bytes 0xFF 0xFF yield a new instance with version 0xFFFF
        // rather than NONE, whose version is -1.
        for (ProtocolVersion known : new ProtocolVersion[] { SSL20_HELLO, TLS10, TLS11, TLS12 }) {
            if (known.version == version) {
                return known;
            }
        }
        // A fresh instance on each call, so two unknown versions are never ==; the name shows the
        // unsigned bytes, such as Unknown-3.4.
        return new ProtocolVersion(version, "Unknown-" + (major & 0xFF) + "." + (minor & 0xFF));
    }

    @Override
    public String toString() {
        return name;
    }
}
