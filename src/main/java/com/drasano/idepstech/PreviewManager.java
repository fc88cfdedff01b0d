package com.drasano.idepstech;

import android.content.Context;
import android.graphics.Bitmap;

import com.torrelin.baselib.config.GlobalState;
import com.torrelin.baselib.exceptions.ColorFormatNotSupportException;
import com.torrelin.baselib.listeners.MagicTouchListener;
import com.torrelin.baselib.listeners.OnRecordingStateListener;
import com.torrelin.baselib.listeners.OnTakePhotoStateListener;
import com.torrelin.baselib.utils.DDLog;
import com.torrelin.baselib.utils.NV21ToBitmap;
import com.drasano.idepstech.utils.FileManager;
import com.drasano.idepstech.utils.YuvTransformer;
import com.drasano.idepstech.wifi.RecordManager;
import com.drasano.opengl.JfGLSurfaceView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Process-wide hub for the preview frames of both cameras: it shows them on the GL view, feeds the
 * one RecordManager while recording and takes photos. onPreviewData only hands frames on (no disk
 * I/O, no waiting); photos are converted and saved on a worker thread. Control calls are
 * synchronized on this object, the frame path only on frameLock.
 */
public class PreviewManager {
    private static final long PHOTO_TIMEOUT_MS = 3000;

    /**
     * Created lazily under the class lock in getInstance.
     */
    private static PreviewManager instance;

    private final RecordManager recordManager = new RecordManager();
    private final Object frameLock = new Object();

    // Guarded by frameLock.
    private JfGLSurfaceView glSurfaceView;
    private boolean isRecording;
    private PendingPhoto pendingPhoto;
    private boolean isPause;
    private int rotation;

    private volatile Context context;
    private volatile OnPreviewListener previewListener;
    private String videoPath;
    private long lastFileTime;

    public static synchronized PreviewManager getInstance() {
        if (instance == null) {
            instance = new PreviewManager();
        }
        return instance;
    }

    public synchronized void init(Context context) {
        // The application context is kept so the singleton holds no activity.
        this.context = context.getApplicationContext();
    }

    public synchronized void setGlSurfaceView(JfGLSurfaceView view) {
        int degrees;
        synchronized (frameLock) {
            glSurfaceView = view;
            degrees = rotation;
        }
        // The rotation is read under frameLock but applied outside it, so the frame thread is
        // never blocked by view calls.
        if (view == null) {
            return;
        }
        view.setFrameRotation(degrees);
        view.setOnTouchListener(new MagicTouchListener(new MagicTouchListener.OnEventListener() {
            @Override
            public void onSingleClicked() {
                OnPreviewListener listener = previewListener;
                if (listener != null) {
                    listener.onSingleTouched();
                }
            }

            @Override
            public void onTouchScale(int percent) {
                // percent 0 gives scale 1; for example, 50 gives 1.5.
                view.setScaleX(1 + percent / 100f);
                view.setScaleY(1 + percent / 100f);
            }
        }));
    }

    public synchronized void setPreviewListener(OnPreviewListener listener) {
        previewListener = listener;
    }

    /**
     * One I420 frame (Y w*h, U and V w*h/4). isUsb is not needed: both sources are handled alike.
     */
    public void onPreviewData(byte[] y, byte[] u, byte[] v, int width, int height, boolean isUsb) {
        JfGLSurfaceView view;
        PendingPhoto photo;
        // addYuvData runs under frameLock. Once stopRecord has cleared isRecording, no frame
        // reaches the recorder before endRecord.
        synchronized (frameLock) {
            view = glSurfaceView;
            if (isRecording) {
                recordManager.addYuvData(y, u, v, width, height);
            }
            photo = pendingPhoto;
            // Cleared in the same block, so each request gets exactly one frame and a new
            // takePhoto is no longer busy.
            pendingPhoto = null;
            if (photo != null) {
                // The photo keeps references to these arrays, not copies.
                photo.setFrame(y, u, v, width, height);
            }
        }
        // Drawing happens outside the lock so rendering never delays recording or control calls.
        if (view != null) {
            view.setFrame(y, u, v, width, height);
        }
    }

    // Called before every Wi-Fi frame: only acts on a change and never waits on control calls.
    public void onResume() {
        JfGLSurfaceView view;
        synchronized (frameLock) {
            // Only a real change reaches the view; repeated calls return here.
            if (!isPause) {
                return;
            }
            isPause = false;
            view = glSurfaceView;
        }
        if (view != null) {
            view.onResume();
        }
    }

    public void onPause() {
        JfGLSurfaceView view;
        synchronized (frameLock) {
            if (isPause) {
                return;
            }
            isPause = true;
            view = glSurfaceView;
        }
        if (view != null) {
            view.onPause();
        }
    }

    public void clearView() {
        JfGLSurfaceView view;
        synchronized (frameLock) {
            view = glSurfaceView;
        }
        if (view != null) {
            view.clear();
        }
    }

    /**
     * type: 0 Wi-Fi, 1 USB (the sizes RecordManager may fall back to). Runs on the caller's
     * thread; every failure goes to listener.onError.
     */
    public synchronized void startRecord(int type, int width, int height, OnRecordingStateListener listener) {
        // A second start while recording is ignored without any listener call.
        if (isRecord()) {
            return;
        }
        String dir = FileManager.getInstance().getVideoDir();
        // The folder exists only if FileManager.init ran (the permission screen does that).
        new File(dir).mkdirs();
        videoPath = dir + "/" + newFileName() + ".mp4";
        try {
            // No usable encoder colour format means this phone cannot record.
            if (GlobalState.supportFormat == null) {
                throw new ColorFormatNotSupportException("not support");
            }
            recordManager.setType(type);
            recordManager.startRecord(videoPath, width, height, listener);
        } catch (ColorFormatNotSupportException e) {
            DDLog.e("record failed: colour format not supported");
            listener.onError("not support");
            return;
        } catch (Exception e) {
            DDLog.e("record failed: " + e);
            listener.onError(e.getMessage() != null ? e.getMessage() : e.toString());
            return;
        }
        // Set only after the recorder started, so frames never reach a recorder that failed to
        // start.
        synchronized (frameLock) {
            isRecording = true;
        }
    }

    public synchronized void stopRecord() {
        synchronized (frameLock) {
            if (!isRecording) {
                return;
            }
            isRecording = false;
        }
        // The file is finished outside frameLock, so the preview keeps drawing meanwhile.
        recordManager.endRecord();
        String path = videoPath;
        videoPath = null;
        // Without init the file is still written but not added to the gallery.
        if (context != null) {
            FileManager.getInstance().saveVideoToGallery(context, path);
        }
    }

    public boolean isRecord() {
        synchronized (frameLock) {
            return isRecording;
        }
    }

    /**
     * Seconds recorded so far, 0 when idle.
     */
    public int getRecordTime() {
        synchronized (frameLock) {
            return isRecording ? recordManager.getRecordTime() : 0;
        }
    }

    /**
     * After onError: ends the recorder and deletes the unfinished file, so the next start works.
     */
    public synchronized void onRecordError() {
        synchronized (frameLock) {
            isRecording = false;
        }
        // endRecord is called even when no recording was active.
        recordManager.endRecord();
        if (videoPath != null) {
            new File(videoPath).delete();
            videoPath = null;
        }
    }

    /**
     * Saves the next frame, scaled to width x height, as a JPEG in the picture folder. onStart is
     * called at once; then exactly one of onTakePhoto(true) or onError follows, from a worker
     * thread (also when no frame arrives within 3 s).
     */
    public void takePhoto(final int width, final int height, final OnTakePhotoStateListener listener) {
        // onStart comes first on the caller's thread, so a busy caller sees onStart and then
        // onError("busy").
        listener.onStart();
        final PendingPhoto photo = new PendingPhoto();
        boolean busy;
        synchronized (frameLock) {
            // Only one photo may wait for a frame at a time.
            busy = pendingPhoto != null;
            if (!busy) {
                pendingPhoto = photo;
            }
        }
        if (busy) {
            listener.onError("busy");
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                String error = savePhoto(photo, width, height);
                if (error == null) {
                    listener.onTakePhoto(true);
                } else {
                    DDLog.e("take photo failed: " + error);
                    listener.onError(error);
                }
            }
        }).start();
    }

    // Returns null on success, else the error text.
    private String savePhoto(PendingPhoto photo, int width, int height) {
        try {
            // Timeout and interruption both fall through to the frame check below.
            photo.arrived.await(PHOTO_TIMEOUT_MS, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        synchronized (frameLock) {
            // The request is withdrawn only if it is still this one, so a late frame cannot fill
            // it and the next takePhoto is not refused.
            if (pendingPhoto == photo) {
                pendingPhoto = null;
            }
            // setFrame runs under this same lock, so the frame fields are seen complete or not at
            // all.
            if (photo.y == null) {
                return "no frame";
            }
        }
        try {
            byte[] nv21 = YuvTransformer.yuv420To(photo.y, photo.u, photo.v, photo.width, photo.height, GlobalState.YUV_FORMAT.NV21);
            Bitmap bitmap = new NV21ToBitmap(context).nv21ToBitmap(nv21, photo.width, photo.height);
            if (bitmap == null) {
                return "convert failed";
            }
            // Scaled only on a size mismatch, for example a 1280x720 frame with 640x360 requested.
            if (bitmap.getWidth() != width || bitmap.getHeight() != height) {
                bitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);
            }
            String dir = FileManager.getInstance().getPictureDir();
            new File(dir).mkdirs();
            if (!FileManager.getInstance().saveBmp2Gallery(context, bitmap, dir + "/" + newFileName() + ".jpg")) {
                return "save failed";
            }
            return null;
        } catch (Exception e) {
            return e.getMessage() != null ? e.getMessage() : e.toString();
        }
    }

    /**
     * Turns the picture a further 90 degrees on the GL view.
     */
    public void rotate() {
        JfGLSurfaceView view;
        int degrees;
        synchronized (frameLock) {
            // Cycles 0, 90, 180, 270; 270 + 90 gives 0.
            rotation = (rotation + 90) % 360;
            degrees = rotation;
            view = glSurfaceView;
        }
        if (view != null) {
            view.setFrameRotation(degrees);
        }
    }

    /**
     * The activity is going away: stop recording and forget its view and listener.
     */
    public synchronized void onRelease() {
        // The monitor is re-entrant, so stopRecord runs under the same lock before the view is
        // dropped.
        stopRecord();
        synchronized (frameLock) {
            if (glSurfaceView != null) {
                glSurfaceView.setOnTouchListener(null);
            }
            glSurfaceView = null;
        }
        previewListener = null;
    }

    // Unique per process: yyyyMMdd_HHmmss_SSS, one millisecond later than the previous name at least.
    private synchronized String newFileName() {
        // Two calls in the same millisecond t give t and t + 1; a clock that steps back still
        // moves forward.
        long time = Math.max(System.currentTimeMillis(), lastFileTime + 1);
        lastFileTime = time;
        // A new formatter per call because SimpleDateFormat is not thread-safe; Locale.US keeps
        // ASCII digits.
        return new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date(time));
    }

    public interface OnPreviewListener {
        void onSingleTouched();
    }

    private static class PendingPhoto {
        /**
         * Counted down once by setFrame; savePhoto waits on it.
         */
        final CountDownLatch arrived = new CountDownLatch(1);
        byte[] y, u, v;
        int width, height;

        void setFrame(byte[] y, byte[] u, byte[] v, int width, int height) {
            this.y = y;
            this.u = u;
            this.v = v;
            this.width = width;
            this.height = height;
            arrived.countDown();
        }
    }
}
