/*
 * Converts between little-endian 16-bit PCM bytes and short samples through ByteBuffer views; the
 * single shared instance holds no state.
 */
package com.utils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Converts PCM16 little-endian bytes to samples and back.
 */
public class BytesTransUtil {
    private static final BytesTransUtil INSTANCE = new BytesTransUtil();

    public static BytesTransUtil getInstance() {
        return INSTANCE;
    }

    public short[] Bytes2Shorts(byte[] data) {
        // The division rounds down, so an odd trailing byte is dropped: 5 bytes give 2 samples.
        short[] samples = new short[data.length / 2];
        ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(samples);
        return samples;
    }

    public byte[] Shorts2Bytes(short[] samples) {
        // The order is set before asShortBuffer because the short view takes the buffer's byte
        // order when it is created.
        ByteBuffer buffer = ByteBuffer.allocate(samples.length * 2).order(ByteOrder.LITTLE_ENDIAN);
        buffer.asShortBuffer().put(samples);
        return buffer.array();
    }
}
