/*
 * Keeps one shared recording session behind synchronized methods. start closes any earlier
 * session, names a folder after the current time and opens the audio file. write appends processed
 * audio, and sendData opens a file for each region the first time that region appears. write and
 * sendData do nothing until start has run, and stop closes every open file so the next start
 * begins fresh.
 */
package com.brirerix.speech.save;

import android.os.Environment;

import com.brirerix.speech.TestRecorder;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableMap;
import com.utils.BytesTransUtil;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Saves one recording into its own folder on external storage, named by its start time: the
 * processed audio in audio.pcm and each region's samples in regionN.pcm.
 */
public class RecordClient {
    private static final RecordClient INSTANCE = new RecordClient();
    private String mFolder;
    private TestRecorder mAudio;
    private final Map<Integer, TestRecorder> mRegions = new HashMap<>();

    public static RecordClient getInstance() {
        return INSTANCE;
    }

    public synchronized String start(ReadableMap option, ReactApplicationContext context) {
        stop();
        // The name has one-second resolution, so two starts within the same second share a folder.
        mFolder = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
        mAudio = new TestRecorder(mFolder, "audio", true);
        return new File(Environment.getExternalStorageDirectory(), mFolder).getPath();
    }

    public synchronized void write(byte[] data) {
        if (mAudio != null) {
            mAudio.write(data);
        }
    }

    public synchronized void sendData(int region, short[] samples, int count) {
        if (mAudio == null) {
            return;
        }
        TestRecorder recorder = mRegions.get(region);
        if (recorder == null) {
            recorder = new TestRecorder(mFolder, "region" + region, true);
            mRegions.put(region, recorder);
        }
        // Only the first count samples are written; for example, a 512-sample buffer with count
        // 160 writes 320 bytes.
        recorder.write(BytesTransUtil.getInstance().Shorts2Bytes(Arrays.copyOf(samples, count)));
    }

    public synchronized void stop() {
        if (mAudio != null) {
            mAudio.close();
            mAudio = null;
        }
        for (TestRecorder recorder : mRegions.values()) {
            recorder.close();
        }
        mRegions.clear();
    }
}
