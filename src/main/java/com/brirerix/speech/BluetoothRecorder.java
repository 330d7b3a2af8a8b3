/*
 * Receives Bluetooth audio packets as EventBus map events, queues them, and decodes them on one
 * background consumer thread. Each packet carries a 16-bit sequence number and a 40-byte payload.
 * The payload is decoded per peripheral into 16 kHz mono PCM, and gaps in the sequence are logged.
 * The PCM then goes either through RnnVad in 10 ms slices (modes 0 and 2) or straight to manual
 * processing (mode 1). start() builds one decoder per channel, plus one RnnVad channel with the
 * same index in VAD modes, before registering for events; stop() unregisters and releases the
 * decoders under the same lock as decoding.
 */
package com.brirerix.speech;

import android.content.Context;
import android.util.Log;

import com.facebook.react.bridge.ReadableMap;
import com.score.rahasak.utils.OpusDecoder;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 蓝牙录音
 */
public class BluetoothRecorder extends BaseRecorder {
    public static final String TAG = "BluetoothRecorder";
    private static int defaultSampleRateInHz = 16000;
    private static final boolean ENABLE_RECORD = false;
    private HashMap<String, Decoder> mDecoders = null;
    /**
     * 16000 * 2 / 100 = 320; the VAD loop divides it by RnnVad's 160-short frame size, giving 2
     * slices per packet.
     */
    private final static int defaultFrameSizeInShort = defaultSampleRateInHz * 2 / 100;
    /**
     * 16000 * 2 / 50 = 640 bytes, which is 20 ms of 16-bit mono PCM at 16 kHz and the size of the
     * buffer each packet is decoded into.
     */
    private final static int defaultFrameSize = defaultSampleRateInHz * 2 / 50;
    /**
     * Unbounded, so offer() from EventBus posters never blocks or fails; the consumer thread
     * drains it.
     */
    final LinkedBlockingQueue<Map<String, Object>> mTaskQueue = new LinkedBlockingQueue<>();
    private volatile boolean mRunning = false;
    private RnnVad mRnnVad;

    public BluetoothRecorder(Context context) {
        super(context, "bluetooth");
        setMaxHeadCacheCount(50);
        setMaxNoneVoiceCount(100);
        mRnnVad = new RnnVad();
        // Must come before any addChannel call, because RnnVad passes this threshold to a native
        // channel only when the channel is created.
        mRnnVad.setDefaultPowLow(5.0e8);

        // The consumer runs from construction on; events only arrive once start() registers with
        // EventBus.
        startTaskConsumer();
    }

    /**
     * Each call starts a new consumer thread. If an exception escapes a task, the thread exits and
     * starts a replacement, so processing continues after a bad packet. mRunning is set before the
     * thread starts, so start() never adds a second consumer beside a running one.
     */
    private void startTaskConsumer() {
        mRunning = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    while (mRunning) {
                        // Blocks until an event arrives; an interrupt surfaces as
                        // InterruptedException and takes the restart path below.
                        Map<String, Object> task = mTaskQueue.take();
                        doMessageEventPosting(task);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Thread.currentThread().interrupt();
                    mRunning = false;
                    Log.e(TAG, "处理蓝牙录音线程退出!");
                    startTaskConsumer();
                }
            }
        }).start();
    }

    /**
     * POSTING runs this on the poster's thread, so it only enqueues and returns at once.
     */
    @Subscribe(threadMode = ThreadMode.POSTING)
    public void onMessageEventPosting(Map<String, Object> event) {
        mTaskQueue.offer(event);
    }

    /**
     * Runs on the consumer thread and shares its lock with releaseDecoders.
     */
    private synchronized void doMessageEventPosting(Map<String, Object> event) {
        if (isPause()) {
            return;
        }
        if (event.containsKey("type")) {
            // A type value that is not an Integer throws here, which ends the consumer and starts
            // a replacement.
            int type = (int) event.get("type");
            switch (type) {
                case 0x01:
                    return;
            }
        }
        String peripheral = (String) event.get("peripheral");
        if (!isProcessActivated(peripheral)) {
            return;
        }
        byte[] data = new byte[40];
        byte[] vdata = (byte[]) event.get("value");
        // Packets shorter than 44 bytes (4 header bytes plus the 40-byte payload) are dropped;
        // longer ones are read only up to byte 43.
        if (vdata == null || vdata.length < 4 + data.length) {
            return;
        }
        // 0: 序列号高八位
        // 1: 序列号低八位
        // 2~3: 未使用
        System.arraycopy(vdata, 4, data, 0, data.length);
        // Big-endian sequence number: header bytes 0x01, 0x02 give 258.
        int seq = (vdata[0] & 0xff) << 8;
        seq = (seq | vdata[1] & 0xff);
        byte[] decoded = new byte[defaultFrameSize];
        // Only peripherals that had a channel when start() ran have a decoder. Events still queued
        // after stop() find none and are dropped.
        if (mDecoders != null && mDecoders.containsKey(peripheral)) {
            processRecord(peripheral, data);
            Decoder decoder = mDecoders.get(peripheral);
            decoder.engine.decode(data, decoded, defaultFrameSize);
            // Gap check against the previous packet: a last value of 10 and a new one of 13 logs a
            // gap of 3. timeStamp starts at 0, so a first packet numbered above 1 is also logged,
            // while a wrap from 65535 to 0 gives a negative difference and logs nothing.
            if (seq - decoder.timeStamp > 1) {
                Log.e(TAG, decoder.channel.key + "丢包:" + (seq - decoder.timeStamp) + " " + seq);
            }
            decoder.timeStamp = seq;
            // 模式 0、2 使用 VAD 自动检测，模式 1 为手动
            if (getMode() == 0 || getMode() == 2) {
                // 160 shorts (320 bytes) per VAD frame, so the 640-byte decode is fed as two
                // slices, from offsets 0 and 320.
                int size = mRnnVad.getDefaultFrameSizeInShort();
                byte[] vad_buffer = new byte[size * 2];
                for (int i = 0; i < defaultFrameSizeInShort / size; i++) {
                    System.arraycopy(decoded, i * size * 2, vad_buffer, 0, vad_buffer.length);
                    // decoder.index selects the RnnVad channel added for this peripheral in
                    // initOpusDecoders; slices returning -1 are skipped, and 1 marks voice.
                    int ret = mRnnVad.isVoice(decoder.index, vad_buffer, null);
                    if (ret != -1) {
                        processAuto(decoder.channel, vad_buffer, ret == 1);
                    }
                }
            } else if (getMode() == 1) {
                processManual(decoded);
            }
        }
    }

    @Override
    public String start(ReadableMap params, RecordListener recordListener) {
        super.start(params, recordListener);
        if (!mRunning) {
            startTaskConsumer();
        }
        // Every path returns null, whether or not recording starts.
        if (isWorking() || isEmpty()) {
            Log.e(TAG, "开始录音失败");
            return null;
        } else {
            Log.e(TAG, "开始录音");
        }
        // Decoders are built before EventBus registration, so the first delivered event already
        // finds one.
        initOpusDecoders();
        EventBus.getDefault().register(this);
        setWorkingFlag(true);
        resume();
        return null;
    }

    @Override
    public void stop() {
        setWorkingFlag(false);
        EventBus.getDefault().unregister(this);
        releaseDecoders();
    }

    private void initOpusDecoders() {
        // A fresh map on each start. Indexes follow getAllChannels() order and tie each decoder to
        // the RnnVad channel with the same number; mode 1 adds no VAD channel and never calls the
        // VAD.
        mDecoders = new HashMap<>();
        int index = 0;
        for (Channel channel : getAllChannels()) {
            if (getMode() == 0 || getMode() == 2) {
                mRnnVad.addChannel(index);
            }
            mDecoders.put(channel.key, new Decoder(index, channel, defaultSampleRateInHz));
            index++;
        }
    }

    /**
     * Synchronized with doMessageEventPosting, so decoders are not closed under a packet being
     * decoded.
     */
    private synchronized void releaseDecoders() {
        if (mDecoders != null) {
            Set<String> keys = mDecoders.keySet();
            for (String key : keys) {
                mDecoders.get(key).release();
            }
        }
        mDecoders = null;
    }

    private class Decoder {
        int index;
        public Channel channel;
        public OpusDecoder engine;
        public TestRecorder recorder;
        /**
         * Sequence number of the last packet decoded for this peripheral, used for the gap check.
         */
        long timeStamp = 0;

        public Decoder(int index, Channel channel, int sampleRate) {
            this.index = index;
            this.channel = channel;
            this.engine = new OpusDecoder();
            // One channel: mono decoding at the recorder's 16 kHz.
            this.engine.init(sampleRate, 1);
        }

        public void release() {
            this.engine.close();
        }
    }
}
