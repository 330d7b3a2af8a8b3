package com.brirerix.speech;

import com.utils.BytesTransUtil;

public class RnnVad {
    private final int defaultSampleRateInHz = 16000;
    private final int defaultFrameSizeInShort = 160;
    private static boolean mLibraryLoaded = false;

    /**
     * Energy threshold passed to native createChannel. Changing it affects only channels added
     * afterwards.
     */
    private double defaultPowLow = 100000000;

    private int frameSizeInShort = defaultFrameSizeInShort;

    static {
        if (!mLibraryLoaded) {
            System.loadLibrary("rnnvad");
            mLibraryLoaded = true;
        }
    }

    public RnnVad() {
    }

    /**
     * 版本信息
     *
     * @return 版本信息
     */
    public String version() {
        return getVersion();
    }

    /**
     * 设置默认能量阈值
     *
     * @param defaultPowLow 默认能量阈值
     */
    public void setDefaultPowLow(double defaultPowLow) {
        this.defaultPowLow = defaultPowLow;
    }

    /**
     * 获取默认帧大小 = 采样率 * 时间
     * 16000 * 0.01(10ms) = 160 shorts (320 bytes)
     *
     * @return 默认帧大小
     */
    public int getDefaultFrameSizeInShort() {
        // Always 160, even after setFrameSizeInShort.
        return defaultFrameSizeInShort;
    }

    /**
     * 设置帧大小
     *
     * @param frameSizeInShort 帧大小
     */
    public void setFrameSizeInShort(int frameSizeInShort) {
        // Applies to channels added later and to the output buffer size in isVoice.
        this.frameSizeInShort = frameSizeInShort;
    }

    /***
     *
     * 开启调试
     */
    public void debug() {
        setDebug();
    }

    /**
     * 添加通道
     *
     * @param index 通道索引
     * @return 通道索引
     */
    public int addChannel(int index) {
        // Uses the frame size and threshold current at the time of the call.
        return createChannel(defaultSampleRateInHz, frameSizeInShort, defaultPowLow, index);
    }

    /**
     * 检测是否包含语音
     *
     * @param index 通道索引
     * @param data  待检测音频 PCM 16bit
     * @param out   检测出的音频
     * @return 是=1，否=0，出错=-1
     */
    public int isVoice(int index, byte[] data, byte[] out) {
        // 语音检测
        short[] vdata = BytesTransUtil.getInstance().Bytes2Shorts(data);
        // The output is produced only when the caller passes out. Then out must hold at least
        // frameSizeInShort * 2 bytes, for example 320 bytes for 160 shorts.
        short[] vout = out != null ? new short[frameSizeInShort] : null;
        int ret = process(index, vdata, vout);
        if (vout != null) {
            byte[] o = BytesTransUtil.getInstance().Shorts2Bytes(vout);
            System.arraycopy(o, 0, out, 0, o.length);
        }
        return ret;
    }

    /**
     * 释放对象
     */
    public void release() {
        destroy();
    }

    private static void debug(int index, byte[] data, byte[] out, byte[] in) {
    }

    /**
     * 获取版本信息
     *
     * @return 版本信息
     */
    private native String getVersion();

    /**
     * 创建通道
     *
     * @param sampleRateInHz   采样率
     * @param frameSizeInShort 帧大小
     * @param defaultPowLow    默认能量阈值
     * @param index            通道索引
     * @return 通道索引
     */
    private native int createChannel(int sampleRateInHz, int frameSizeInShort, double defaultPowLow, int index);

    /**
     * 设置调试
     */
    private native void setDebug();

    /**
     * 释放
     */
    private native void destroy();

    /**
     * 检测
     *
     * @param index 通道索引
     * @param data  音频数据 PCM16，大小 = (16000 * 1 * 2) / 100
     * @param out   端点检测结果
     * @return 是=1，否=0，出错=-1
     */
    private native int process(int index, short[] data, short[] out);
}
