/*
 * Stand-in for the vendor's separation engine com.hian.jni.AudioProJni, which is not rebuilt: the
 * four interleaved channels pass through unchanged, and a channel is flagged as voice when its mean
 * absolute sample in the frame is above a fixed level.
 */
package com.hian.jni;

public class AudioProJni {
    private static final AudioProJni INSTANCE = new AudioProJni();
    private static final int CHANNELS = 4;
    private static final int VOICE_LEVEL = 500;

    public static AudioProJni getInstance() {
        return INSTANCE;
    }

    public int SetHianSep(int iFrontNum, int iEndNum, float fThres, int iAngleLoc, int iBwParam, int iNrFlag, int iGain) {
        return 1;
    }

    public int DealHianSep(short[] out, short[] vadFlags, float[] snr, short[] in) {
        System.arraycopy(in, 0, out, 0, in.length);
        for (int c = 0; c < CHANNELS; c++) {
            long sum = 0;
            for (int i = c; i < in.length; i += CHANNELS) {
                sum += Math.abs(in[i]);
            }
            vadFlags[c] = (short) (sum / (in.length / CHANNELS) > VOICE_LEVEL ? 1 : 0);
        }
        return 1;
    }
}
