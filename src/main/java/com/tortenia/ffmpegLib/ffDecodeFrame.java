package com.tortenia.ffmpegLib;

/**
 * One decoded picture from the native decoder. format 0 is planar YUV 4:2:0: data[0] is Y
 * (width * height), data[1] is U and data[2] is V (width * height / 4 each).
 */
public class ffDecodeFrame {
    public int format;
    public int width;
    public int height;
    /**
     * For example, a 640x480 frame has 307200 Y bytes and 76800 each for U and V.
     */
    public byte[][] data;
}
