/*
 * Common contract of the recorders: start with a path, size and listener, feed bitmaps or YUV
 * planes, end, and read the recording time.
 */
package com.drasano.idepstech.wifi;

import android.graphics.Bitmap;

import com.torrelin.baselib.listeners.OnRecordingStateListener;

public interface IRecorder {
    void startRecord(String videoPath, int width, int height, OnRecordingStateListener listener) throws Exception;
    void addBitmap(Bitmap bitmap);
    void addYuvData(byte[] y,byte[] u,byte[] v,int width,int height);
    void endRecord();
    int getRecordTime();
}
