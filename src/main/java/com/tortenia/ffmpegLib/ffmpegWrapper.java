package com.tortenia.ffmpegLib;

/**
 * Java side of the native decoder library; the process has one.
 */
public class ffmpegWrapper {

    static {
        // Runs once at class load. If the library is missing, the first use of the class fails
        // with UnsatisfiedLinkError.
        System.loadLibrary("ffmpeg");
    }

    private static ffmpegWrapper instance;

    /**
     * synchronized, so concurrent first calls still create only one instance.
     */
    public static synchronized ffmpegWrapper getInstance() {
        if (instance == null) {
            instance = new ffmpegWrapper();
        }
        return instance;
    }

    /**
     * The frame the native player decoded last, or null before the first one.
     */
    public native ffDecodeFrame naGetDecodeFrame();
}
