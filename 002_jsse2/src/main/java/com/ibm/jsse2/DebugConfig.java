package com.ibm.jsse2;

/** The provider-wide debug switch: null unless debug output is on. */
public final class DebugConfig {

    public static final Debug debug = Debug.getInstance("ssl");

    private DebugConfig() {
    }
}
