/*
 * Drives BluetoothRecorder through the EventBus as the BLE layer does, using Opus packets built by
 * SpeechExample, and checks the listener events it produces. Each test adds an "earbud" channel,
 * starts the recorder with a mode and posts notification values. It then waits with Params.await
 * until the expected events are in. Stopping in a finally block means the recorder is stopped even
 * when a wait times out. The tests cover utterance cutting in auto mode, pass-through in manual
 * mode, the packets that get dropped, and stopping while packets are still queued.
 */
package com.brirerix.speech;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.utils.BytesTransUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;

@RunWith(RobolectricTestRunner.class)
public class BluetoothRecorderTest {
    /** BluetoothRecorder's voice threshold: the energy of a 160-sample chunk. */
    private static final double POW_LOW = 5.0e8;

    /**
     * Sums the squared samples as a double, because 160 samples of up to 32768 squared would
     * overflow an int. A frame counts as loud once this sum passes the recorder's threshold.
     */
    private static boolean loud(byte[] frame) {
        double energy = 0;
        for (short sample : BytesTransUtil.getInstance().Bytes2Shorts(frame)) {
            energy += (double) sample * sample;
        }
        return energy > POW_LOW;
    }

    /** Posts the values for one earbud and stops the recorder once done says the events are all in. */
    private static SpeechExample.Events run(BluetoothRecorder recorder, int mode, List<byte[]> values,
            Predicate<SpeechExample.Events> done) throws Exception {
        SpeechExample.Events events = new SpeechExample.Events();
        recorder.start(Params.of("mode", mode), events);
        try {
            for (byte[] value : values) {
                SpeechExample.post("earbud", value, null);
            }
            // Waits on the caller's condition rather than on the number of posts, because the
            // events arrive from another thread.
            Params.await(() -> done.test(events));
        } finally {
            recorder.stop();
        }
        return events;
    }

    /** The log without onRecord lines, each run of equal lines kept once. */
    private static List<String> withoutRecords(List<String> log) {
        List<String> events = new ArrayList<>();
        for (String line : log) {
            // Skips onRecord lines and any line equal to the one just kept, so a long run of
            // "onData earbud 320" lines shrinks to one entry.
            if (!line.startsWith("onRecord") && !(events.size() > 0 && events.get(events.size() - 1).equals(line))) {
                events.add(line);
            }
        }
        return events;
    }

    @Test
    public void cutsOneUtteranceWithItsHeadCacheInAutoMode() throws Exception {
        BluetoothRecorder recorder = new BluetoothRecorder(RuntimeEnvironment.getApplication());
        recorder.addChannel("earbud");
        // 1.2 s of silence fills the head cache (50 chunks of 10 ms) past its maximum.
        List<byte[]> values = SpeechExample.notifications(SpeechExample.toneBetweenSilence(1200, 600, 1600));
        // The last packets are silence after the end, so the last record comes after all events.
        SpeechExample.Events events = run(recorder, 0, values, e -> e.records == values.size());

        // Exactly one utterance: onStart, a run of 320-byte frames of 160 samples each, then
        // onEnd.
        assertEquals(Arrays.asList("onStart earbud", "onData earbud 320", "onEnd earbud"), withoutRecords(events.log));
        // Each packet is also reported raw at its 40-byte Opus size, which is the 44-byte value
        // minus its 4 header bytes.
        assertTrue(events.log.contains("onRecord earbud 40"));
        List<byte[]> frames = events.frames;
        // Scans from both ends for the first and last loud frame, to measure how much silence the
        // recorder kept around the tone.
        int firstLoud = 0;
        while (!loud(frames.get(firstLoud))) {
            firstLoud++;
        }
        int lastLoud = frames.size() - 1;
        while (!loud(frames.get(lastLoud))) {
            lastLoud--;
        }
        // 1200 ms of lead silence is 120 frames of 10 ms, yet only the 50 just before the tone
        // came out, because the head cache keeps only the newest 50.
        assertEquals("head cache frames before the speech", 50, firstLoud);
        // Of the 160 silent frames that follow the tone, the first 100 stay in the utterance and
        // close it; the remaining 60 arrive after onEnd.
        assertEquals("silent frames that end the speech", 100, frames.size() - 1 - lastLoud);
        // 600 ms of tone is 60 frames, so at least 55 frames must lie between the first and last
        // loud ones.
        assertTrue("the tone is passed on", lastLoud - firstLoud >= 55);
    }

    @Test
    public void passesEachDecodedPacketInManualMode() throws Exception {
        BluetoothRecorder recorder = new BluetoothRecorder(RuntimeEnvironment.getApplication());
        recorder.addChannel("earbud");
        // 100 ms of tone at 16 kHz is 1600 samples, which makes 5 packets of 320 samples.
        SpeechExample.Events events = run(recorder, 1, SpeechExample.notifications(SpeechExample.toneBetweenSilence(0, 100, 0)),
                e -> e.frames.size() == 5);

        // In manual mode each packet becomes one 640-byte frame (320 samples) with a null key, and
        // there is no onStart or onEnd.
        assertEquals(Arrays.asList("onData null 640"), withoutRecords(events.log));
        assertEquals(5, events.frames.size());
    }

    @Test
    public void dropsCommandsShortPacketsUnknownPeripheralsAndWhilePaused() throws Exception {
        BluetoothRecorder recorder = new BluetoothRecorder(RuntimeEnvironment.getApplication());
        recorder.addChannel("earbud");
        SpeechExample.Events events = new SpeechExample.Events();
        recorder.start(Params.of("mode", 1), events);
        byte[] value = SpeechExample.notifications(SpeechExample.toneBetweenSilence(0, 20, 0)).get(0);
        try {
            // Posted with type 1; the expected log shows it yields no event.
            SpeechExample.post("earbud", value, 1);
            // 43 bytes is one short of a full 44-byte notification.
            SpeechExample.post("earbud", Arrays.copyOf(value, 43), null);
            // No channel has this key.
            SpeechExample.post("stranger", value, null);
            recorder.pause();
            SpeechExample.post("earbud", value, null);
            // Waits for the queue to drain and then a little longer, so the packet posted while
            // paused has been handled before resume. Otherwise resume could come first and let
            // that packet through.
            Params.await(() -> recorder.mTaskQueue.isEmpty());
            Thread.sleep(200);
            recorder.resume();
            // Type 0 is handled like a value with no type and gives the only onRecord and onData
            // in the log.
            SpeechExample.post("earbud", value, 0);
            Params.await(() -> events.log.size() >= 2);
        } finally {
            recorder.stop();
        }
        assertEquals(Arrays.asList("onRecord earbud 40", "onData null 640"), events.log);
    }

    @Test
    public void stopsWhilePacketsAreStillQueued() throws Exception {
        BluetoothRecorder recorder = new BluetoothRecorder(RuntimeEnvironment.getApplication());
        recorder.addChannel("earbud");
        recorder.start(Params.of("mode", 1), new SpeechExample.Events());
        // 4000 ms of tone is 200 packets, enough for many to still be queued when stop runs.
        for (byte[] value : SpeechExample.notifications(SpeechExample.toneBetweenSilence(0, 4000, 0))) {
            SpeechExample.post("earbud", value, null);
        }
        recorder.stop();
        // Waits for the queue to empty after stop, then gives the consumer time to log.
        Params.await(() -> recorder.mTaskQueue.isEmpty());
        Thread.sleep(100);

        // After a stop with packets still queued, the recorder's tag must hold no line with this
        // message.
        assertFalse("the consumer fails", ShadowLog.getLogsForTag(BluetoothRecorder.TAG).stream()
                .anyMatch(log -> log.msg.contains("退出")));
    }
}
