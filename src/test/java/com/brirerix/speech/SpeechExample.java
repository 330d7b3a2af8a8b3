package com.brirerix.speech;

import com.utils.BytesTransUtil;

import io.github.jaredmdobson.concentus.OpusApplication;
import io.github.jaredmdobson.concentus.OpusEncoder;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Runs Bluetooth speech capture as an app does and prints each listener event with its byte
 * count: mvn -B test -Dtest=SpeechExample [-Dpcm=FILE], FILE being 16 kHz mono PCM16. It does the
 * host's part: it encodes the audio into 40-byte Opus packets and posts them as the BLE layer does.
 */
@RunWith(RobolectricTestRunner.class)
public class SpeechExample {
    static final int PACKET_SAMPLES = 320;

    /** Silence, a loud 440 Hz tone, silence, in 16 kHz samples; the lengths are in milliseconds. */
    static short[] toneBetweenSilence(int beforeMs, int toneMs, int afterMs) {
        short[] pcm = new short[(beforeMs + toneMs + afterMs) * 16];
        for (int i = beforeMs * 16; i < (beforeMs + toneMs) * 16; i++) {
            pcm[i] = (short) (10000 * Math.sin(2 * Math.PI * 440 * i / 16000));
        }
        return pcm;
    }

    /** BLE notification values: a 2-byte big-endian sequence number, 2 unused bytes, 40 bytes of Opus. */
    static List<byte[]> notifications(short[] pcm) throws Exception {
        OpusEncoder encoder = new OpusEncoder(16000, 1, OpusApplication.OPUS_APPLICATION_VOIP);
        encoder.setBitrate(16000);
        encoder.setUseVBR(false);
        List<byte[]> values = new ArrayList<>();
        for (int seq = 0; (seq + 1) * PACKET_SAMPLES <= pcm.length; seq++) {
            byte[] value = new byte[44];
            if (encoder.encode(pcm, seq * PACKET_SAMPLES, PACKET_SAMPLES, value, 4, 40) != 40) {
                throw new IllegalStateException("packet " + seq + " is not 40 bytes");
            }
            value[0] = (byte) (seq >> 8);
            value[1] = (byte) seq;
            values.add(value);
        }
        return values;
    }

    static void post(String peripheral, byte[] value, Integer type) {
        Map<String, Object> event = new HashMap<>();
        event.put("peripheral", peripheral);
        event.put("value", value);
        if (type != null) {
            event.put("type", type);
        }
        EventBus.getDefault().post(event);
    }

    /** Keeps each listener event as a line, and a copy of each onData frame. */
    static class Events implements BaseRecorder.RecordListener {
        final List<String> log = Collections.synchronizedList(new ArrayList<String>());
        final List<byte[]> frames = Collections.synchronizedList(new ArrayList<byte[]>());
        volatile int records = 0;

        @Override
        public void onRecord(String key, byte[] data) {
            log.add("onRecord " + key + " " + data.length);
            records++;
        }

        @Override
        public void onStart(String key) {
            log.add("onStart " + key);
        }

        @Override
        public void onData(String key, byte[] data) {
            log.add("onData " + key + " " + data.length);
            frames.add(data.clone());
        }

        @Override
        public void onEnd(String key) {
            log.add("onEnd " + key);
        }
    }

    @Test
    public void run() throws Exception {
        String file = System.getProperty("pcm");
        short[] pcm = file == null ? toneBetweenSilence(2000, 1000, 2000)
                : BytesTransUtil.getInstance().Bytes2Shorts(Files.readAllBytes(Paths.get(file)));
        BluetoothRecorder recorder = new BluetoothRecorder(RuntimeEnvironment.getApplication());
        recorder.addChannel("earbud");
        Events events = new Events();
        recorder.start(Params.of("mode", 0), events);
        List<byte[]> values = notifications(pcm);
        try {
            for (byte[] value : values) {
                post("earbud", value, null);
            }
            Params.await(() -> events.records == values.size());
        } finally {
            recorder.stop();
        }
        for (String line : events.log) {
            System.out.println(line);
        }
    }
}
