package com.ibm.jsse2;

import java.io.PrintStream;

/**
 * Debug output, switched on by the system property javax.net.debug: "all"
 * turns on every option, otherwise the options named in it are on.
 */
public final class Debug {

    private static final String PROPERTY = "javax.net.debug";

    private Debug() {
    }

    /** An instance when the option is on, else null. */
    public static Debug getInstance(String option) {
        return isOn(option) ? new Debug() : null;
    }

    public static boolean isOn(String option) {
        String setting = System.getProperty(PROPERTY);
        return setting != null && (setting.contains("all") || setting.contains(option));
    }

    /** Prints the message and the bytes in hex. */
    public static void println(PrintStream out, String message, byte[] data) {
        StringBuilder sb = new StringBuilder(message).append(": {");
        for (int i = 0; data != null && i < data.length; i++) {
            sb.append(i == 0 ? "" : ", ").append(String.format("%02X", data[i] & 0xFF));
        }
        out.println(sb.append('}'));
    }
}
