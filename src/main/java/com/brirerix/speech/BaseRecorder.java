/*
 * Splits incoming audio into named channels, each with its own head cache and speaking state, and
 * turns each channel's frames into listener events. start stores the listener and reads mode and
 * dropSampleCount from the params. Subclasses then feed frames through processAuto, processManual
 * or processRecord, which all call that listener, so start has to run before any of them. In
 * processAuto, silent frames wait in the channel's head cache, a voice frame opens an utterance
 * with onStart followed by the cached frames, and a run of silent frames closes it with onEnd. The
 * pause and working flags are volatile so that other threads see changes to them.
 */
package com.brirerix.speech;

import android.content.Context;

import com.facebook.react.bridge.ReadableMap;
import com.utils.BytesTransUtil;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Base of the recorders: the named channels (earbuds or regions), the listener, the mode and the
 * cutting of each channel's frames into utterances.
 */
public abstract class BaseRecorder {
    protected Context mContext;
    /**
     * Capture buffers still to be dropped after start, from the "dropSampleCount" parameter.
     */
    protected int mDropSampleCount = 0;
    /**
     * Kept in insertion order, with no two channels sharing a key because addChannel checks
     * findChannel first; getChannel's index follows this order.
     */
    private final List<Channel> mChannels = new ArrayList<>();
    private RecordListener mRecordListener;
    private int mMode = 0;
    private volatile boolean mPause = false;
    private volatile boolean mWorking = false;
    /**
     * Largest number of silent frames kept ahead of an utterance. With the default 0, the trim
     * loop empties the head cache after every silent frame, so an utterance starts with no
     * lead-in.
     */
    private int mMaxHeadCacheCount = 0;
    /**
     * Number of silent frames in a row that ends an utterance. With the default 0, the first
     * silent frame after speech ends it, because ++noneVoiceCount gives 1, which is already >= 0.
     */
    private int mMaxNoneVoiceCount = 0;
    /**
     * A frame whose largest absolute sample is below this counts as silence; 0 turns the rule off.
     */
    private int mMaxAbsSimpleValue = 0;

    public interface RecordListener {
        void onRecord(String key, byte[] data);

        void onStart(String key);

        void onData(String key, byte[] data);

        void onEnd(String key);
    }

    public static class Channel {
        public String key;
        boolean activated = true;
        final LinkedList<byte[]> headCache = new LinkedList<>();
        boolean speaking = false;
        int noneVoiceCount = 0;

        Channel(String key) {
            this.key = key;
        }

        /**
         * Clears only the utterance state; the key and the activated flag stay, so a cleaned
         * channel keeps its on or off setting.
         */
        void reset() {
            headCache.clear();
            speaking = false;
            noneVoiceCount = 0;
        }
    }

    /**
     * The name ("bluetooth", "usb") only tells the recorders apart where they are built.
     */
    public BaseRecorder(Context context, String name) {
        mContext = context;
    }

    public void addChannel(String key) {
        if (findChannel(key) == null) {
            mChannels.add(new Channel(key));
        }
    }

    public void setProcessActivated(String key, boolean activated) {
        Channel channel = findChannel(key);
        if (channel != null) {
            channel.activated = activated;
        }
    }

    public boolean isProcessActivated(String key) {
        Channel channel = findChannel(key);
        return channel != null && channel.activated;
    }

    public List<Channel> getAllChannels() {
        // Returns the list itself, so callers see later additions and can change it.
        return mChannels;
    }

    public Channel getChannel(int index) {
        // An index at or past the size gives null instead of throwing.
        return index < mChannels.size() ? mChannels.get(index) : null;
    }

    public boolean isEmpty() {
        return mChannels.isEmpty();
    }

    public void cleanAllChannel() {
        for (Channel channel : mChannels) {
            channel.reset();
        }
    }

    private Channel findChannel(String key) {
        for (Channel channel : mChannels) {
            // Linear search by equals, so each lookup takes one pass over the channels.
            if (channel.key.equals(key)) {
                return channel;
            }
        }
        return null;
    }

    public String start(ReadableMap params, RecordListener listener) {
        mRecordListener = listener;
        // Both keys fall back to 0 when they are absent, so by default mode 0 applies and no
        // buffers are dropped.
        mMode = params.hasKey("mode") ? params.getInt("mode") : 0;
        mDropSampleCount = params.hasKey("dropSampleCount") ? params.getInt("dropSampleCount") : 0;
        // Always returns null here; any other String result is up to subclasses.
        return null;
    }

    public abstract void stop();

    /**
     * Recorders with settings override this.
     */
    public void set(ReadableMap value) {
    }

    public void pause() {
        mPause = true;
    }

    public void resume() {
        mPause = false;
    }

    public boolean isPause() {
        return mPause;
    }

    public boolean isWorking() {
        return mWorking;
    }

    public void setWorkingFlag(boolean working) {
        mWorking = working;
    }

    public int getMode() {
        return mMode;
    }

    public int getMaxHeadCacheCount() {
        return mMaxHeadCacheCount;
    }

    public void setMaxHeadCacheCount(int count) {
        mMaxHeadCacheCount = count;
    }

    public int getMaxNoneVoiceCount() {
        return mMaxNoneVoiceCount;
    }

    public void setMaxNoneVoiceCount(int count) {
        mMaxNoneVoiceCount = count;
    }

    public void setMaxAbsSimpleValue(int value) {
        mMaxAbsSimpleValue = value;
    }

    /**
     * Modes 0 and 2: silent frames wait in the head cache; a voice frame starts an utterance with
     * the cache before it, and maxNoneVoiceCount silent frames in a row end it.
     */
    protected void processAuto(Channel c, byte[] pcm, boolean isVoice) {
        // A frame counts as voice only if the caller says so and, when a threshold is set, its
        // peak reaches that threshold. For example, with a threshold of 1000, a frame peaking at
        // 800 is treated as silence even when isVoice is true.
        boolean voice = isVoice && (mMaxAbsSimpleValue == 0 || maxAbsSample(pcm) >= mMaxAbsSimpleValue);
        if (!c.speaking) {
            if (!voice) {
                // Cloned so that the cached frame keeps its samples even if the caller's buffer is
                // overwritten later.
                c.headCache.addLast(pcm.clone());
                // Trims from the oldest end. With a maximum of 50, the 51st silent frame pushes
                // out the first, so the cache holds the latest 50.
                while (c.headCache.size() > mMaxHeadCacheCount) {
                    c.headCache.removeFirst();
                }
                return;
            }
            c.speaking = true;
            c.noneVoiceCount = 0;
            // Order matters: onStart first, then the cached frames oldest first, then this frame,
            // so the listener gets the audio in time order.
            mRecordListener.onStart(c.key);
            for (byte[] cached : c.headCache) {
                mRecordListener.onData(c.key, cached);
            }
            c.headCache.clear();
            mRecordListener.onData(c.key, pcm);
            return;
        }
        // Silent frames inside an utterance are still passed on, so the trailing silence before
        // onEnd belongs to the utterance.
        mRecordListener.onData(c.key, pcm);
        if (voice) {
            c.noneVoiceCount = 0;
        } else if (++c.noneVoiceCount >= mMaxNoneVoiceCount) {
            c.speaking = false;
            c.noneVoiceCount = 0;
            mRecordListener.onEnd(c.key);
        }
    }

    /**
     * Mode 1: every frame goes to the listener, with no channel key.
     */
    protected void processManual(byte[] pcm) {
        // The key is null in this mode, so the listener cannot tell channels apart.
        mRecordListener.onData(null, pcm);
    }

    protected void processRecord(String key, byte[] data) {
        mRecordListener.onRecord(key, data);
    }

    private static int maxAbsSample(byte[] pcm) {
        int max = 0;
        // Each short is widened to int before Math.abs, so -32768 gives 32768 rather than staying
        // negative.
        for (short sample : BytesTransUtil.getInstance().Bytes2Shorts(pcm)) {
            max = Math.max(max, Math.abs(sample));
        }
        return max;
    }
}
