/*
 * Captures four-channel USB microphone audio, runs each block through the native separation
 * library, and routes the results per channel into the base recorder's voice processing and to the
 * RecordClient. set stores tuning values, and start pushes them to the native side through
 * SetHianSep after initialising HianAudioSep. start then opens the RecordClient and registers a
 * callback that does all the per-block work. Each callback splits its block into 2048-byte frames
 * and feeds per-channel VAD flags and bytes to dealWithChannel. At the end of the block it sends
 * four arrays of doubled samples, one per region. stop releases the capture, the client and the
 * separator, then clears the working flag.
 */
package com.brirerix.speech;

import android.content.Context;
import android.util.Log;

import com.brirerix.speech.save.RecordClient;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableMap;
import com.hian.HianAudioSep;
import com.hian.jni.AudioProJni;
import com.hian.main.TypeUtils;
import com.utils.MyLog;

public class UsbVoiceRecorder extends BaseRecorder {

    public static final String TAG = "UsbVoiceRecorder";
    /**
     * Created once in the constructor and reused by every start; stop releases it.
     */
    private UsbAudioRecord mAudioRecord;

    /**
     * Tuning values passed to SetHianSep on each start. set may overwrite all of them except
     * iAngleLoc, which start derives from the channel count.
     */
    private int iFrontNum = 20;
    private int iEndNum = 20;
    private float fThres = 3.5f;
    private int iAngleLoc;
    private int iBwParam = 14;
    private int iNrFlag = 1;
    private int iGain = 8;

    private int iReadCount = 4; // 每次读取的帧数
    private int iChannelNumber = 4;
    private int nFrameSize = iChannelNumber * 256; // 每帧的点数
    private int bFrameSize = nFrameSize * 2; // 每帧的字节数
    /**
     * Bytes per callback block: 2048 × 4 = 8192. This is the size handed to UsbAudioRecord and the
     * span the frame loop reads from audioData.
     */
    private int bReadSize = bFrameSize * iReadCount;
    /**
     * Samples per region per block: 1024 / 4 × 4 = 1024, that is 256 samples from each of the 4
     * frames.
     */
    private int nCacheSize = (nFrameSize / iChannelNumber) * iReadCount;
    /**
     * Output channel count, chosen on each start from the "channels" option; only 2 and 4 lead to
     * writes and channel processing.
     */
    private int mChannels = 2;

    public UsbVoiceRecorder(Context context) {
        super(context, "usb");
        iAngleLoc = 1;

        // Counts are in frames, which start logs at 16 ms each, so 30 shows as 480 ms of head
        // cache and 100 as 1600 ms of silence.
        setMaxHeadCacheCount(30);
        setMaxNoneVoiceCount(100);
        setMaxAbsSimpleValue(50);

        mAudioRecord = new UsbAudioRecord(context, bReadSize);
    }

    @Override
    public void set(ReadableMap value) {
        // A null map leaves every setting as is, and absent keys keep their current value. New
        // values only reach the native separator at the next start.
        if (null == value) {
            return;
        }
        if (value.hasKey("iFrontNum")) {
            iFrontNum = value.getInt("iFrontNum");
        }
        if (value.hasKey("iEndNum")) {
            iEndNum = value.getInt("iEndNum");
        }
        if (value.hasKey("fThres")) {
            fThres = (float) value.getDouble("fThres");
        }
        if (value.hasKey("iBwParam")) {
            iBwParam = value.getInt("iBwParam");
        }
        if (value.hasKey("iNrFlag")) {
            iNrFlag = value.getInt("iNrFlag");
        }
        if (value.hasKey("iGain")) {
            iGain = value.getInt("iGain");
        }
    }

    @Override
    public String start(ReadableMap option, BaseRecorder.RecordListener listener) {
        // Checked first, so a second start leaves the running capture's settings alone.
        if (isWorking() || isEmpty()) {
            MyLog.e(TAG, "开始失败");
            return null;
        }
        // The separator must be initialised before SetHianSep configures it. This and every later
        // failure returns null without setting the working flag.
        if (!HianAudioSep.getInstance().init()) {
            MyLog.e(TAG, "HianAudioSep init Error!");
            return null;
        }

        // Reset on each start so that a 4-channel option from an earlier run does not carry over
        // when the key is absent.
        mChannels = 2;
        if (option.hasKey("channels")) {
            mChannels = option.getInt("channels");
        }

        MyLog.e(TAG, "channels: " + mChannels);
        // Any other count keeps iAngleLoc from the previous start, so channels 3 after a 4-channel
        // run still passes 2.
        if (mChannels == 2) {
            iAngleLoc = 1;
        } else if (mChannels == 4) {
            iAngleLoc = 2;
        }


        MyLog.e(TAG, "iAngleLoc: " + iAngleLoc);

        int res = AudioProJni.getInstance().SetHianSep(iFrontNum, iEndNum, fThres,
                iAngleLoc, iBwParam, iNrFlag, iGain);
        // 1 表示成功
        if (res != 1) {
            MyLog.e(TAG, "SetHianSep Error!");
            return null;
        }

        super.start(option, listener);
        MyLog.e(TAG, "前向缓存: " + getMaxHeadCacheCount() * 16 + "ms");
        MyLog.e(TAG, "静音时长: " + getMaxNoneVoiceCount() * 16 + "ms");
        MyLog.e(TAG, "声道阈值: " + fThres);
        MyLog.e(TAG, "音频角度: " + (iAngleLoc == 0 ? "90/270" : "0/180"));
        MyLog.e(TAG, "波束宽度: " + iBwParam);
        MyLog.e(TAG, "增益因子: " + iGain);

        // Channel buffers are cleared and the flag is set before capture begins, so the first
        // callback starts from empty channels.
        cleanAllChannel();
        setWorkingFlag(true);

        MyLog.e(TAG, "开始录音");

        // The client is started before capture so that it is running for the callback's write and
        // sendData calls; its result is what start returns.
        String str = RecordClient.getInstance().start(option, (ReactApplicationContext) mContext);

        mAudioRecord.startRecording(new UsbAudioRecord.RecordListener() {
            @Override
            public void onRecord(byte[] audioData, byte[] targetLeft, byte[] targetRight) {
                if (isPause()) return;
                // Drops whole blocks, not frames: each decrement discards one 8192-byte callback.
                if (mDropSampleCount > 0) {
                    mDropSampleCount--;
                    return;
                }
                int nFrameIdx = 0;
                int res;

                // 分配读取数组
                byte[] bFrameData = new byte[bFrameSize];
                short[] nFrameData = new short[nFrameSize];
                short[] nVadFlag = new short[iChannelNumber];
                float[] fSnr = new float[iChannelNumber];

                short[] regionOne = new short[nCacheSize]; // 区域1
                short[] regionTwo = new short[nCacheSize]; // 区域2
                short[] regionThree = new short[nCacheSize]; // 区域3
                short[] regionFour = new short[nCacheSize]; // 区域4

                // Runs 8192 / 2048 = 4 times; audioData must hold at least bReadSize bytes or
                // arraycopy throws.
                while (nFrameIdx < bReadSize / bFrameSize) {
                    System.arraycopy(audioData, nFrameIdx * bFrameSize, bFrameData, 0, bFrameSize);

                    short[] nAudioData = TypeUtils.bytes2Shorts(bFrameData, nFrameSize);

                    // 调用sep算法处理
                    res = AudioProJni.getInstance().DealHianSep(nFrameData, nVadFlag, fSnr, nAudioData);
                    if (res != 1) {
                        MyLog.e(TAG, "DealHianVad Error!");
                        return;
                    }

                    // Deinterleaves sample i of channel c from index 4i+c into slot frame×256+i.
                    // For example, frame 2, i 10, channel 1 reads nFrameData[41] into
                    // regionTwo[522].
                    for (int i = 0, samplesPerChannel = nFrameSize / iChannelNumber; i < samplesPerChannel; ++i) {
                        regionOne[nFrameIdx * samplesPerChannel + i] = doubled(nFrameData[iChannelNumber * i + 0]); // 区域1
                        regionTwo[nFrameIdx * samplesPerChannel + i] = doubled(nFrameData[iChannelNumber * i + 1]); // 区域2
                        regionThree[nFrameIdx * samplesPerChannel + i] = doubled(nFrameData[iChannelNumber * i + 2]); // 区域3
                        regionFour[nFrameIdx * samplesPerChannel + i] = doubled(nFrameData[iChannelNumber * i + 3]); // 区域4
                    }

                    byte[] nFrame = TypeUtils.shortsToBytes(nFrameData, nFrameSize);
                    byte[] nDirect = new byte[nFrame.length / 2];
                    byte[] nChannelOne = new byte[nFrame.length / 4]; // 区域1
                    byte[] nChannelTwo = new byte[nFrame.length / 4]; // 区域2
                    byte[] nChannelThree = new byte[nFrame.length / 4]; // 区域3
                    byte[] nChannelFour = new byte[nFrame.length / 4]; // 区域4

                    // Each 8-byte group holds one 2-byte sample per channel, giving 2048 / 8 = 256
                    // groups. nDirect keeps the first two channels' 4 bytes (1024 bytes in all),
                    // and each channel array gets its own 2 bytes (512 bytes).
                    for (int i = 0; i < nFrame.length / 8; ++i) {
                        nDirect[i * 4 + 0] = nFrame[i * 8 + 0];
                        nDirect[i * 4 + 1] = nFrame[i * 8 + 1];
                        nDirect[i * 4 + 2] = nFrame[i * 8 + 2];
                        nDirect[i * 4 + 3] = nFrame[i * 8 + 3];
                        nChannelOne[i * 2 + 0] = nFrame[i * 8 + 0];
                        nChannelOne[i * 2 + 1] = nFrame[i * 8 + 1];
                        nChannelTwo[i * 2 + 0] = nFrame[i * 8 + 2];
                        nChannelTwo[i * 2 + 1] = nFrame[i * 8 + 3];
                        nChannelThree[i * 2 + 0] = nFrame[i * 8 + 4];
                        nChannelThree[i * 2 + 1] = nFrame[i * 8 + 5];
                        nChannelFour[i * 2 + 0] = nFrame[i * 8 + 6];
                        nChannelFour[i * 2 + 1] = nFrame[i * 8 + 7];
                    }

                    // Logged only when some channel reports activity; the routing below treats
                    // only the value 1 as voice.
                    if (nVadFlag[0] != 0 || nVadFlag[1] != 0 || nVadFlag[2] != 0 || nVadFlag[3] != 0) {
                        Log.e(TAG, "nVadFlag: " + nVadFlag[0] + " " + nVadFlag[1] + " " + nVadFlag[2] + " " + nVadFlag[3]);
                    }

                    // VAD 标志为 1 表示检测到语音
                    if (mChannels == 2) {
                        // Stereo mode writes only channels one and two, interleaved, and processes
                        // only the first two channels.
                        RecordClient.getInstance().write(nDirect); // 输出处理后数据
                        Channel leftChannel = getChannel(0);
                        Channel rightChannel = getChannel(1);
                        boolean leftVad = nVadFlag[0] == 1;
                        boolean rightVad = nVadFlag[1] == 1;

                        dealWithChannel(0, leftChannel, leftVad, nChannelOne); // 区域1
                        dealWithChannel(1, rightChannel, rightVad, nChannelTwo); // 区域2
                    } else if (mChannels == 4) {
                        // Four-channel mode writes the whole processed frame.
                        RecordClient.getInstance().write(nFrame); // 输出处理后数据
                        Channel oneChannel = getChannel(0);
                        Channel twoChannel = getChannel(1);
                        Channel threeChannel = getChannel(2);
                        Channel fourChannel = getChannel(3);
                        boolean oneVad = nVadFlag[0] == 1;
                        boolean twoVad = nVadFlag[1] == 1;
                        boolean threeVad = nVadFlag[2] == 1;
                        boolean fourVad = nVadFlag[3] == 1;

                        dealWithChannel(0, oneChannel, oneVad, nChannelOne); // 区域1
                        dealWithChannel(1, twoChannel, twoVad, nChannelTwo); // 区域2
                        dealWithChannel(2, threeChannel, threeVad, nChannelThree); // 区域3
                        dealWithChannel(3, fourChannel, fourVad, nChannelFour); // 区域4
                    }
                    nFrameIdx++;
                }

                // Sent once per block after all four frames, for all four regions regardless of
                // mChannels, with 1024 samples each.
                RecordClient.getInstance().sendData(0, regionOne, nCacheSize);
                RecordClient.getInstance().sendData(1, regionTwo, nCacheSize);
                RecordClient.getInstance().sendData(2, regionThree, nCacheSize);
                RecordClient.getInstance().sendData(3, regionFour, nCacheSize);
            }

            @Override
            public void onRelease() {
                MyLog.e(TAG, "录音已停止");
            }

            @Override
            public void onError(int code, String msg) {
                MyLog.e(TAG, "<" + code + ">:" + msg);
            }
        });

        return str;
    }

    @Override
    public void stop() {
        // The capture is released before the client and the separator it feeds are stopped.
        mAudioRecord.release();
        RecordClient.getInstance().stop();
        HianAudioSep.getInstance().release();
        setWorkingFlag(false);
        MyLog.e(TAG, "UsbVoiceRecorder stop");
    }

    /**
     * Twice the sample, held within the range of a short instead of wrapping.
     */
    private static short doubled(short sample) {
        // Widening to int before the clamp turns 20000 into 32767 instead of a wrapped negative;
        // -20000 becomes -32768.
        return (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, sample * 2));
    }

    private void dealWithChannel(int index, Channel channel, boolean vad, byte[] audioBuffer) {
        if (channel == null || !isProcessActivated(channel.key)) {
            // 如果通道为空或未激活处理，则不处理
            return;
        }

        // Mode 0 passes the VAD flag to processAuto, mode 1 ignores it, and any other mode leaves
        // the buffer unprocessed.
        if (getMode() == 0) {
            processAuto(channel, audioBuffer, vad);
        } else if (getMode() == 1) {
            processManual(audioBuffer);
        }
    }
}
