/*
 * Turns queued I420 frames into bitmaps and a repacked buffer on one background thread. addYuvData
 * enqueues plane references under lock and notifies; the thread drains the queue while holding
 * lock, builds NV21 for the bitmap callback, then rewrites the chroma into the layout
 * GlobalState.supportFormat names and passes that buffer on. start must run before frames are
 * consumed, and stop ends the thread and discards queued frames.
 */
package com.drasano.ffmpeg;

import android.graphics.Bitmap;

import com.torrelin.baselib.config.GlobalState;
import com.torrelin.baselib.utils.NV21ToBitmap;

import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;

public class YuvDecodeThread {

    //这里保存新数据，单独另开一个线程一帧帧的解码
    private volatile Queue<byte[][]> yuvData = new LinkedBlockingQueue<>();

    private NV21ToBitmap nv21ToBitmap;
    private int width;
    private int height;
    private Thread decodeThread;
    private boolean isRunning = false;
    private byte[] lock = new byte[1];
    private OnDecodeCallback callback;

    public YuvDecodeThread(NV21ToBitmap nv21ToBitmap, int width, int height, OnDecodeCallback callback) {
        this.width = width;
        this.height = height;
        this.callback = callback;
        this.nv21ToBitmap = nv21ToBitmap;
    }

    public void start() {
        // A new thread is created only when none exists or the previous one was stopped, so a
        // second start while running does nothing.
        if (decodeThread == null || !isRunning) {
            isRunning = true;
            decodeThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    while (isRunning) {
                        // Draining happens while holding lock, so addYuvData and stop wait until
                        // the queue is empty and wait() releases it.
                        synchronized (lock) {
                            try {
                                while (yuvData.size() > 0) {
                                    byte[][] data = yuvData.remove();
                                    // Sizes come from the constructor: for 640x480, Y is 307200
                                    // bytes, U and V 76800 each, 460800 in all. A shorter plane
                                    // throws, the exception is swallowed and draining resumes with
                                    // the next frame.
                                    byte[] y = new byte[width * height];
                                    byte[] u = new byte[width * height / 4];
                                    byte[] v = new byte[width * height / 4];
                                    byte[] yuv = new byte[width * height + u.length + v.length];
                                    System.arraycopy(data[0], 0, yuv, 0, y.length);
                                    // Interleaves V then U after the Y plane, giving NV21: at
                                    // 640x480, offset 307200 gets V[0] and 307201 gets U[0].
                                    for (int i = 0; i < u.length; i++) {
                                        yuv[y.length + 2 * i] = data[2][i];
                                        yuv[y.length + 2 * i + 1] = data[1][i];
                                    }
                                    // The bitmap is built from the NV21 content before the switch
                                    // below overwrites the chroma in the same array.
                                    callbackBitmap = nv21ToBitmap.nv21ToBitmap(yuv, width, height);
                                    if (callbackBitmap != null) {
                                        callback.onBitmapCallback(callbackBitmap);
                                    }
                                    // YUV420 writes planar U then V, NV12 interleaves U then V,
                                    // and YV12 writes planar V then U; any other value keeps the
                                    // NV21 layout.
                                    switch (GlobalState.supportFormat) {
                                        case YUV420:
                                            System.arraycopy(data[1], 0, yuv, y.length, u.length);
                                            System.arraycopy(data[2], 0, yuv, y.length + u.length, v.length);
                                            break;
                                        case NV12:
                                            for (int i = 0; i < u.length; i++) {
                                                yuv[y.length + 2 * i] = data[1][i];
                                                yuv[y.length + 2 * i + 1] = data[2][i];
                                            }
                                            break;
                                        case YV12:
                                            System.arraycopy(data[2], 0, yuv, y.length, u.length);
                                            System.arraycopy(data[1], 0, yuv, y.length + u.length, v.length);
                                            break;
                                    }
                                    callback.onYuvCallback(yuv);
                                }
                                // Sleeps once the queue is empty; addYuvData or stop wakes it with
                                // notify.
                                lock.wait();
                            } catch (Exception e) {
                            }
                        }
                    }
                }
            });
            decodeThread.start();
        }
    }

    public void addYuvData(byte[] y, byte[] u, byte[] v) {
        synchronized (lock) {
            // Adding is allowed at sizes 0 through 5, so the queue tops out at six and later
            // frames are discarded until the thread drains it.
            if (yuvData.size() <= 5) {
                byte[][] data = new byte[3][];
                data[0] = y;
                data[1] = u;
                data[2] = v;
                yuvData.add(data);
                lock.notify();
            }
        }
    }

    public interface OnDecodeCallback {
        void onYuvCallback(byte[] nv21);

        void onBitmapCallback(Bitmap bitmap);
    }

    private Bitmap callbackBitmap;


    public void stop() {
        synchronized (lock) {
            // Clearing the flag and notifying under lock wakes a waiting thread, which then leaves
            // its loop; a frame being converted finishes first because stop must wait for the
            // lock.
            isRunning = false;
            yuvData.clear();
            lock.notify();
        }
    }

}
