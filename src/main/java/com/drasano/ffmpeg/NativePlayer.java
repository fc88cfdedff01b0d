/*
 * Bridges a native RTSP player and its converters to Java: startPlay and stopPlay drive the native
 * stream, and the native side calls back into callback, onYuvCallback or onBitmapCallback with
 * each frame. All three callbacks are synchronized on the class and share the isStop flag, the fps
 * counter and lastFpsLogTime, so a once-a-second log reports how many frames arrived through
 * whichever path is active. Bitmap frames are copied, handed to the frame listener and kept for
 * getFrameBitmap, while YUV planes go straight to the YUV listener. init(Context, Handler) stores
 * its arguments and returns the native init status.
 */
package com.drasano.ffmpeg;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.Handler;
import android.view.Surface;

import com.tortenia.ffmpegLib.DDLog;
import com.torrelin.baselib.utils.NV21ToBitmap;

import java.io.File;
import java.io.FileOutputStream;

public class NativePlayer {

    static {
        System.loadLibrary("yuv2rgb");
        System.loadLibrary("ffmpeg");
    }

    public interface OnFrameCallbackListener {
        void onFrame(Bitmap bitmap);
    }

    private static NV21ToBitmap nv21ToBitmap;
    private static YuvDecodeThread yuvDecodeThread;

    private static OnFrameCallbackListener frameCallbackListener;
    private static OnYuvListener yuvListener;

    public static void setYuvListener(OnYuvListener yuvListener) {
        NativePlayer.yuvListener = yuvListener;
    }

    /**
     * The frame listener is read when each bitmap arrives, so a listener set after this object is
     * built is still used.
     */
    private static YuvDecodeThread.OnDecodeCallback yuvCallbackListener = new YuvDecodeThread.OnDecodeCallback() {

        @Override
        public void onYuvCallback(byte[] nv21) {

        }

        @Override
        public void onBitmapCallback(Bitmap bitmap) {
            if (NativePlayer.frameCallbackListener != null) {
                NativePlayer.frameCallbackListener.onFrame(bitmap);
            }
        }
    };


    private native static void play(String rtspUrl);

    private native static int stop();

    private native static int init();

    public static native void setSurface(Surface surface);

    public static native void decodeJpeg(byte[] jpegData);

    public static native void i420ToRgba(byte[] y, byte[] u, byte[] v, byte[] rgba, int width, int height);

    public static native void i420ToBitmap(byte[] bytes, int width, int height, Bitmap bitmap);

    public static native void bitmapToI420(Bitmap bitmap, int width, int height);

    public static native void yuyvToBitmap(byte[] bytes, int width, int height, Bitmap bitmap);

    public static native void scaleYUV420(byte[] src, byte[] src1, byte[] src2, int srcW, int srcH, byte[] dest, int destW, int destH);

    private static Handler handler;

    private static BitmapFactory.Options options;

    private final static int TYPE_JPEG = 0;
    private final static int TYPE_RGBA = 1;

    /**
     * Keeps the context-based NV21 converter and the handler in static fields, then runs the
     * native init and returns its status code unchanged.
     */
    public static int init(Context context, Handler handler) {
        nv21ToBitmap = new NV21ToBitmap(context);
        NativePlayer.handler = handler;
        return init();
    }

    /**
     * 开始播放
     *
     * @param url 视频流地址
     */
    public static void startPlay(String url) {
        // Cleared before play so frames the native side delivers right away are not rejected by
        // the isStop checks.
        isStop = false;
        play(url);
    }

    /**
     * 停止播放
     */
    public static int stopPlay() {
        // Set first so callbacks that race with the native stop return early instead of handling
        // frames.
        isStop = true;
        if (yuvDecodeThread != null) {
            yuvDecodeThread.stop();
            yuvDecodeThread = null;
        }
        // Returns the native stop status unchanged.
        return stop();
    }

    /**
     * frameBitmap holds the last RGBA frame built by callback; copyBitmap holds the copy made by
     * onBitmapCallback and returned by getFrameBitmap.
     */
    private static Bitmap frameBitmap, copyBitmap;

    /**
     * jni回调java方法
     */
    public static synchronized void callback(byte[] image, int width, int height, int type) {
        // Native entry point. Only TYPE_RGBA is handled, and other types only count towards fps.
        // It shares the class lock, fps and lastFpsLogTime with the other two callbacks.
        if (isStop) {
            return;
        }
        // The first call logs at once because lastFpsLogTime starts at 0, so that first line
        // reports 1.
        fps++;
        if (System.currentTimeMillis() - lastFpsLogTime >= 1000) {
            DDLog.w("rgb real fps:" + fps);
            lastFpsLogTime = System.currentTimeMillis();
            fps = 0;
        }
        if (type == TYPE_RGBA) {
            // isSave is never reset here, so only the first RGBA frame since class load is written
            // to rtsp.yuv at the external storage root; write errors are ignored.
            if (!isSave) {
                isSave = true;
                try (FileOutputStream fos = new FileOutputStream(Environment.getExternalStorageDirectory() + File.separator + "rtsp.yuv")) {
                    fos.write(image);
                } catch (Exception e) {

                }
            }
            // Expects width*height*4 bytes laid out as R, G, B and a fourth byte that is skipped;
            // a shorter array throws out of the loop.
            int[] mPixels = new int[width * height];
            //解码
            for (int i = 0; i < width * height; i++) {
                // Packs each pixel as alpha 0xff, then R, G and B into one ARGB int: bytes 0x10,
                // 0x20, 0x30 give 0xff102030.
                mPixels[i] = 0xff;
                // R分量
                mPixels[i] = mPixels[i] << 8;
                mPixels[i] += (image[i * 4 + 0] & 0xff);
                // G分量
                mPixels[i] = mPixels[i] << 8;
                mPixels[i] += (image[i * 4 + 1] & 0xff);
                // B分量
                mPixels[i] = mPixels[i] << 8;
                mPixels[i] += (image[i * 4 + 2] & 0xff);
            }
            //绘制
            frameBitmap = Bitmap.createBitmap(mPixels, width, height, Bitmap.Config.ARGB_8888);
        }
    }

    /**
     * Shared by all three callbacks and reset to 0 each time a second's count is logged.
     */
    public static int fps = 0;
    private static long lastFpsLogTime = 0;
    private static boolean isStop = false;
    private static boolean isSave = false;
    private static boolean isDecode = false;

    //由jni回调
    public static synchronized void onYuvCallback(byte[] y, byte[] u, byte[] v, int width, int height) {
        if (NativePlayer.yuvListener != null) {
            NativePlayer.yuvListener.onYuvCallback(y, u, v, width, height);
        }
        fps++;
        if (System.currentTimeMillis() - lastFpsLogTime >= 1000) {
            DDLog.w("yuv real fps:" + fps);
            lastFpsLogTime = System.currentTimeMillis();
            fps = 0;
        }
    }

    //由jni回调
    public static synchronized void onBitmapCallback(Bitmap bitmap) {
        // Counted before the isStop check, so frames arriving after stopPlay still show in the
        // log.
        fps++;
        if (System.currentTimeMillis() - lastFpsLogTime >= 1000) {
            DDLog.w("bitmap real fps:" + fps);
            lastFpsLogTime = System.currentTimeMillis();
            fps = 0;
        }
        if (isStop) {
            return;
        }
        if (bitmap == null || bitmap.isRecycled()) {
            return;
        }
        System.currentTimeMillis();
        try {
            // Copied into a new mutable ARGB_8888 bitmap, so what listeners and getFrameBitmap
            // hold is separate from the bitmap passed in; copy may return null, which is checked
            // before notifying.
            copyBitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
            if (frameCallbackListener != null && copyBitmap != null) {
                frameCallbackListener.onFrame(copyBitmap);
            }
        } catch (Exception e) {
            DDLog.w("缩放出错:" + e.getMessage());
        }
    }


    /**
     * Synchronized with the callbacks, so it sees a completed assignment; returns null until the
     * first bitmap frame is copied.
     */
    public static synchronized Bitmap getFrameBitmap() {
        return copyBitmap;
    }

    /**
     * The listener is read on each frame, so it can be swapped or cleared with null during
     * playback.
     */
    public static void setFrameCallbackListener(OnFrameCallbackListener frameCallbackListener) {
        NativePlayer.frameCallbackListener = frameCallbackListener;
    }
}
