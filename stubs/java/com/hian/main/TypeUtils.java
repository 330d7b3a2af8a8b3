/*
 * Stand-in for the vendor's com.hian.main.TypeUtils: PCM16 little-endian conversions.
 */
package com.hian.main;

public class TypeUtils {
    public static short[] bytes2Shorts(byte[] data, int n) {
        short[] samples = new short[n];
        for (int i = 0; i < n; i++) {
            samples[i] = (short) ((data[2 * i] & 0xff) | (data[2 * i + 1] << 8));
        }
        return samples;
    }

    public static byte[] shortsToBytes(short[] samples, int n) {
        byte[] data = new byte[n * 2];
        for (int i = 0; i < n; i++) {
            data[2 * i] = (byte) samples[i];
            data[2 * i + 1] = (byte) (samples[i] >> 8);
        }
        return data;
    }
}
