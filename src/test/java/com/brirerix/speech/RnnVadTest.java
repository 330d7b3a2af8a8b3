/*
 * Checks RnnVad on 80-sample frames. A loud frame is reported as 1 and copied to the output
 * buffer, and a mostly zero frame is reported as 0. A frame of another size, an unknown channel or
 * a released channel each give -1.
 */
package com.brirerix.speech;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RnnVadTest {

    @Test
    public void tellsVoiceFromSilencePerChannel() {
        RnnVad vad = new RnnVad();
        vad.setFrameSizeInShort(80);
        // The threshold is written as 80 samples times 1000 squared.
        vad.setDefaultPowLow(80 * 1000.0 * 1000.0);
        vad.addChannel(7);
        vad.debug();
        byte[] loud = new byte[160];
        for (int i = 0; i < loud.length; i += 2) {
            // Setting only the high byte of each little-endian pair makes every one of the 80
            // samples 0x0800.
            loud[i + 1] = 0x08; // 2048
        }
        byte[] quiet = new byte[160];
        // Only the first sample is non-zero, so this frame carries one eightieth of the loud
        // frame's power.
        quiet[1] = 0x08;
        byte[] out = new byte[160];

        assertFalse(vad.version().isEmpty());
        assertEquals(1, vad.isVoice(7, loud, out));
        assertArrayEquals(loud, out);
        assertEquals(0, vad.isVoice(7, quiet, null));
        // 320 bytes is 160 samples, twice the size set above.
        assertEquals("a frame of another size", -1, vad.isVoice(7, new byte[320], null));
        assertEquals("an unknown channel", -1, vad.isVoice(8, loud, null));
        vad.release();
        assertEquals("a released channel", -1, vad.isVoice(7, loud, null));
    }
}
