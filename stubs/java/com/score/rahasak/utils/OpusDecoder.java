/*
 * Stand-in for the outside Opus wrapper com.score.rahasak.utils.OpusDecoder: the members that
 * BluetoothRecorder calls, handing on to Concentus's pure-Java Opus decoder.
 */
package com.score.rahasak.utils;

import io.github.jaredmdobson.concentus.OpusException;

public class OpusDecoder {
    private io.github.jaredmdobson.concentus.OpusDecoder decoder;

    public void init(int sampleRate, int channels) {
        try {
            decoder = new io.github.jaredmdobson.concentus.OpusDecoder(sampleRate, channels);
        } catch (OpusException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Decodes one packet into pcm as PCM16 little-endian and returns the samples decoded.
     * Concentus writes frameSize samples into a byte[] whatever it decodes, so it decodes into
     * samples and only those decoded are copied out.
     */
    public int decode(byte[] packet, byte[] pcm, int frameSize) {
        short[] samples = new short[frameSize];
        int decoded;
        try {
            decoded = decoder.decode(packet, 0, packet.length, samples, 0, frameSize, false);
        } catch (OpusException e) {
            throw new IllegalStateException(e);
        }
        for (int i = 0; i < decoded && 2 * i + 1 < pcm.length; i++) {
            pcm[2 * i] = (byte) samples[i];
            pcm[2 * i + 1] = (byte) (samples[i] >> 8);
        }
        return decoded;
    }

    public void close() {
        decoder = null;
    }
}
