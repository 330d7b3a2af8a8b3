/*
 * Stand-in for the vendor's separation engine com.hian.HianAudioSep, which is not rebuilt: init
 * succeeds and release lets it go.
 */
package com.hian;

public class HianAudioSep {
    private static final HianAudioSep INSTANCE = new HianAudioSep();
    private boolean initialized = false;

    public static HianAudioSep getInstance() {
        return INSTANCE;
    }

    public boolean init() {
        initialized = true;
        return initialized;
    }

    public void release() {
        initialized = false;
    }
}
