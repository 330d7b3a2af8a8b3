/*
 * Checks that UsbVoiceRecorder cuts speech out of four-channel PCM and writes its files, driving
 * it with synthetic audio and listener events. The test builds 64 frames with silence around one
 * loud stretch, attaches it, and starts a two-channel recording whose listener tries a second
 * start. It then waits for the last region file and stops. Finally it compares the event log and
 * the file sizes.
 */
package com.brirerix.speech;

import static org.junit.Assert.assertEquals;

import com.facebook.react.bridge.ReactApplicationContext;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class UsbVoiceRecorderTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void cutsSpeechOfTheLoudRegionAndSavesTheRecording() throws Exception {
        // 16 buffers of 4 frames of 256 four-channel samples: 16 frames of silence, 16 frames
        // loud on region 1 only, 32 frames of silence.
        int frames = 64;
        // 64 frames × 256 samples × 4 channels × 2 bytes gives 131072 bytes.
        byte[] pcm = new byte[frames * 256 * 4 * 2];
        // Each index i is one four-channel sample of 8 bytes. Only the first channel's bytes are
        // written, low byte then high byte. Alternating ±4000 gives a mean absolute level of 4000,
        // well above the 500 that the AudioProJni stub treats as voice.
        for (int i = 16 * 256; i < 32 * 256; i++) {
            short sample = (short) (i % 2 == 0 ? 4000 : -4000);
            pcm[i * 8] = (byte) sample;
            pcm[i * 8 + 1] = (byte) (sample >> 8);
        }
        UsbAudioRecordTest.attach(folder.getRoot(), pcm, true);
        UsbVoiceRecorder recorder = new UsbVoiceRecorder(new ReactApplicationContext(RuntimeEnvironment.getApplication()));
        // This 10 is the count of trailing silent frames expected before onEnd.
        recorder.setMaxNoneVoiceCount(10);
        recorder.addChannel("front");
        recorder.addChannel("back");
        SpeechExample.Events events = new SpeechExample.Events() {
            @Override
            public void onStart(String key) {
                super.onStart(key);
                // A second start while recording changes nothing.
                recorder.start(Params.of("channels", 4), this);
            }
        };
        File saved = new File(recorder.start(Params.of("channels", 2), events));
        File lastRegion = new File(saved, "region3.pcm");
        try {
            // The wait ends when region3.pcm reaches 64 × 256 × 2 = 32768 bytes, one 16-bit
            // channel for every frame.
            Params.await(() -> lastRegion.length() == frames * 256 * 2);
        } finally {
            // The recorder is stopped even if the wait throws.
            recorder.stop();
        }

        // The 16 silent frames before the speech from the head cache, 16 loud ones and the 10
        // silent ones that end it.
        String[] expected = new String[44];
        Arrays.fill(expected, "onData front 512");
        expected[0] = "onStart front";
        expected[43] = "onEnd front";
        assertEquals(Arrays.asList(expected), events.log);
        // 65536 bytes is two channels for all 64 frames, matching the first start's channel count.
        assertEquals(frames * 256 * 2 * 2, new File(saved, "audio.pcm").length());
        assertEquals(frames * 256 * 2, new File(saved, "region0.pcm").length());
    }
}
