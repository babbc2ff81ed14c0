/*
 * Declares JNI entry points to a native MP3 encoder. init sets the sample rates, channel count,
 * bitrate and quality; encode turns left and right PCM arrays into MP3 bytes in a caller's buffer;
 * flush and close finish and release.
 */
package com.lanrazo.casino;

public class LameUtility {
    /**
     * 输入数据为PCM数据
     *
     * @param buffer_l 左声道
     * @param buffer_r 右声道
     * @param samples  数据量
     * @param mp3buf   输出缓存
     */
    public static native int encode(short[] buffer_l, short[] buffer_r,
                                    int samples, byte[] mp3buf);

    /**
     * Takes the same kind of output buffer as encode and returns whatever the native code returns.
     */
    public static native int flush(byte[] mp3buf);

    public static native void close();

    /**
     * 初始化声音配置
     *
     * @param inSamplerate  输入源的采样率
     * @param outChannel    输出的通道
     * @param outSamplerate 输出的采样率
     * @param outBitrate    输出的采样宽度
     * @param quality       输出音频质量，范围0~9，0是最好，非常慢，9是最差非常快速
     */
    public static native void init(int inSamplerate, int outChannel,
                                   int outSamplerate, int outBitrate, int quality);
}
