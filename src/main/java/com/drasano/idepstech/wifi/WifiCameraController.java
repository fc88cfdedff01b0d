/*
 * Drives a Wi-Fi camera preview from two sources. JPEG frames parsed from UDP are decoded onto an
 * ImageView and passed to NativePlayer, while a background thread starts native stream playback
 * whose YUV callbacks go to PreviewManager for display, recording and photos. Whichever source
 * delivers first sets isPreviewing, which disconnect or stopPreview clear, and that flag gates
 * recording, photos, rotation and zoom. Lifecycle calls set isPause and isDestroy, which the play
 * thread polls every 100 ms. Mirroring and zoom share scaleValue, so the horizontal flip survives
 * scaling.
 */
package com.drasano.idepstech.wifi;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;

import com.torrelin.baselib.config.GlobalState;
import com.torrelin.baselib.listeners.OnPreviewCloseListener;
import com.torrelin.baselib.listeners.OnRecordingStateListener;
import com.torrelin.baselib.listeners.OnTakePhotoStateListener;
import com.torrelin.baselib.utils.BitmapHelper;
import com.torrelin.baselib.utils.DDLog;
import com.drasano.ffmpeg.NativePlayer;
import com.drasano.ffmpeg.OnYuvListener;
import com.drasano.idepstech.PreviewManager;
import com.drasano.idepstech.R;
import com.drasano.idepstech.interfaces.ICameraController;
import com.drasano.udp.UdpCommander;
import com.drasano.udp.UdpReceiveParser;

public class WifiCameraController implements ICameraController {
    private int videoWidth;
    private int videoHeight;

    private OnWifiCameraEventListener listener;
    private Context context;

    private ImageView imageView;
    private boolean isPreviewing = false;
    /**
     * Volatile because it is written by lifecycle calls and read by the play thread and the native
     * YUV callback.
     */
    private volatile boolean isPause = false;
    private Thread playThread = null;
    /**
     * Bound to the Looper of the constructing thread, so the controller must be built on a thread
     * with a Looper; the JPEG decode tasks run there too.
     */
    private Handler handler = new Handler();
    /**
     * Once true the play loop exits, but playThread stays non-null, so later startPreview calls
     * start no new thread.
     */
    private volatile boolean isDestroy = false;
    private boolean isRequest = false;
    private boolean isMirror = false;
    /**
     * Set by the posted decode task and checked by the UDP callback, so frames that arrive while a
     * decode is running are dropped rather than queued.
     */
    private boolean isDecode = false;//控制解析器
    /**
     * Zoom factor kept between 1 and 4; its sign is applied only at the view, for mirroring.
     */
    private float scaleValue = 1.0f;

    public WifiCameraController(Context context, OnWifiCameraEventListener listener) {
        this.listener = listener;
        this.context = context;
        // The context must be the Activity that holds R.id.imgVideo, or the cast or lookup fails.
        imageView = ((Activity) context).findViewById(R.id.imgVideo);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onSingleTouch();
            }
        });
        PreviewManager.getInstance().init(context);

        NativePlayer.init(context, handler);
        NativePlayer.setYuvListener(new OnYuvListener() {
            @Override
            public void onYuvCallback(byte[] y, byte[] u, byte[] v, int width, int height) {
                onCallback(y, u, v, width, height);
            }
        });
        UdpReceiveParser.getInstance().setParseResultListener(new UdpReceiveParser.onParseResultListener() {
            @Override
            public void onJpegData(final byte[] jpeg, short length) {
                // The first JPEG frame marks the preview as live and notifies the listener once.
                if (!isPreviewing) {
                    isPreviewing = true;
                    listener.onPreviewing();
                }
                if (isDecode) return;
                // Decoding runs on the handler's thread, the same thread that updates the
                // ImageView.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        isDecode = true;
                        try {
                            Bitmap bitmap = BitmapHelper.asBitmap(jpeg);
                            videoWidth = bitmap.getWidth();
                            videoHeight = bitmap.getHeight();
                            imageView.setImageBitmap(bitmap);
                            NativePlayer.bitmapToI420(bitmap, bitmap.getWidth(), bitmap.getHeight());
                        } catch (Exception e) {
                            DDLog.e("jpeg 解析出错" + e.getMessage());
                        }
                        // Reset after the catch as well, because otherwise one bad frame would
                        // leave the flag set and every later frame would be dropped.
                        isDecode = false;
                    }
                });
            }

            @Override
            public void onLowPower() {
                if (listener != null) {
                    listener.onLowPower();
                }
            }

            @Override
            public void onNormal() {
                if (listener != null) {
                    listener.onNormal();
                }
            }
        });

        UdpCommander.getInstance().setConnectListener(new UdpCommander.OnConnectListener() {
            @Override
            public void onConnect() {

            }

            @Override
            public void onDisconnect() {
                if (isPreviewing) {
                    isPreviewing = false;
                    listener.onPreviewStop();
                }
                // Recording is stopped on every disconnect, even when no preview was flagged.
                stopRecording();
            }
        });
        UdpCommander.getInstance().connect();

    }

    private void onCallback(byte[] y, byte[] u, byte[] v, int width, int height) {
        // The first native YUV frame also marks the preview live, so either source can start it.
        if (listener != null && !isPreviewing) {
            DDLog.w("start preview........");
            isPreviewing = true;
            listener.onPreviewing();
        }
        // While paused, frames still flag the preview but are not forwarded.
        if (isPause) {
            return;
        }
        // Called on each frame so the display resumes after onActivityPause has called
        // PreviewManager.onPause.
        PreviewManager.getInstance().onResume();
        PreviewManager.getInstance().onPreviewData(y, u, v, width, height, false);
    }

    @Override
    public synchronized void startPreview() {
        // The synchronized null check keeps at most one play thread, so repeated onActivityResume
        // calls reuse it.
        if (playThread == null) {
            playThread = new Thread(new Runnable() {

                @Override
                public void run() {
                    while (!isDestroy) {
                        try {
                            // The sleep at the top throttles the polling; an interruption lands in
                            // the catch and the loop carries on.
                            Thread.sleep(100L);
                            if (GlobalState.wifiDeviceConfig == null) {
                                continue;
                            }
                            if (GlobalState.wifiDeviceConfig.streamUrl == null) {
                                continue;
                            }
                            if (GlobalState.wifiDeviceConfig.isDeviceDetached) {
                                continue;
                            }
                            if (isPause) {
                                continue;
                            }
                            if (isDestroy) {
                                continue;
                            }
                            // Playback starts only when the device is connected and no start is
                            // already in progress on this thread.
                            if (!isRequest && GlobalState.isWifiDeviceConnected) {
                                DDLog.e("start play");
                                isRequest = true;
                                // No loading spinner while the UDP frames already show the
                                // picture: no first frame would hide it again.
                                if (listener != null && !isPreviewing) {
                                    listener.onPreviewStart();
                                }
                                // NativePlayer is initialised again before each attempt.
                                NativePlayer.init(context, handler);
                                NativePlayer.startPlay(GlobalState.wifiDeviceConfig.streamUrl);
                                // Runs once startPlay returns; on the next tick the loop retries
                                // if the device is still connected and nothing is paused.
                                PreviewManager.getInstance().clearView();
                                isRequest = false;
                                DDLog.e("stop play");
                            }
                        } catch (Exception e) {
                            DDLog.e("发生错误3:" + e.getMessage());
                        }

                    }
                }

            });
            playThread.start();
        }
    }

    @Override
    public void stopPreview(OnPreviewCloseListener listener) {
        // The play thread keeps running, so callers that want playback to stay stopped must set
        // isPause or isDestroy first, as the lifecycle methods do.
        NativePlayer.stopPlay();
        isPreviewing = false;
        stopRecording();
        if (this.listener != null) {
            this.listener.onPreviewStop();
        }
        if (listener != null) {
            listener.onClosed();
        }
    }

    @Override
    public void startRecording(OnRecordingStateListener listener) {
        // With no live preview the request is ignored and the listener is never called.
        if (isPreviewing) {
            // The recording size comes from GlobalState.resolution, not from the decoded frame
            // size.
            PreviewManager.getInstance().startRecord(GlobalState.TYPE_WIFI, GlobalState.resolution.getWidth(), GlobalState.resolution.getHeight(), listener);
        }
    }

    @Override
    public void stopRecording() {
        PreviewManager.getInstance().stopRecord();
    }

    @Override
    public boolean isRecord() {
        return PreviewManager.getInstance().isRecord();
    }

    @Override
    public void onRecordError() {
        PreviewManager.getInstance().onRecordError();
    }

    @Override
    public int getRecordTime() {
        return PreviewManager.getInstance().getRecordTime();
    }

    @Override
    public void takePicture(OnTakePhotoStateListener listener) {
        if (isPreviewing) {
            PreviewManager.getInstance().takePhoto(GlobalState.resolution.getWidth(), GlobalState.resolution.getHeight(), listener);
        }
    }

    @Override
    public void switchResolution() {
        // do nothing
    }

    @Override
    public void rotateVideo() {
        if (isPreviewing) {
            PreviewManager.getInstance().rotate();
        }
    }

    @Override
    public void saveVideoToGallery() {
        //do nothing
    }

    @Override
    public void switchAudio(boolean isOpen) {
        //do nothing
    }

    @Override
    public void onActivityResume() {
        isPause = false;
        startPreview();
    }

    @Override
    public void onActivityPause() {
        // Set before stopPreview so the play loop does not immediately start playback again.
        isPause = true;
        stopPreview(null);
        PreviewManager.getInstance().onPause();
    }

    @Override
    public void onActivityDestroy() {
        stopPreview(null);
        isDestroy = true;
    }

    @Override
    public boolean isPreviewing() {
        return isPreviewing;
    }

    @Override
    public void setMirror(boolean isMirror) {
        this.isMirror = isMirror;
        // A negative X scale flips the image horizontally and keeps the current zoom.
        imageView.setScaleX(isMirror ? -scaleValue : scaleValue);
    }

    @Override
    public boolean isMirror() {
        return isMirror;
    }

    public void scaleToBig(Integer startY) {
        if (isPreviewing) {
            if (scaleValue < 4) {
                // Steps up by 0.4; for example 3.8 becomes 4.2, which the next check clamps to 4.
                scaleValue += 0.4;
            }
            if (scaleValue >= 4) {
                scaleValue = 4;
            }
            imageView.setScaleX(isMirror ? -scaleValue : scaleValue);
            imageView.setScaleY(scaleValue);
        }
    }

    public void scaleToSmall(Integer startY) {
        if (isPreviewing) {
            if (scaleValue > 1) {
                // Steps down by 0.4; for example 1.2 becomes 0.8, which the next check raises to
                // 1.
                scaleValue -= 0.4;
            }
            if (scaleValue <= 1) {
                scaleValue = 1;
            }
            imageView.setScaleX(isMirror ? -scaleValue : scaleValue);
            imageView.setScaleY(scaleValue);
        }
    }

    /**
     * onPreviewStart comes from the play thread before native playback, and onPreviewing comes on
     * the first frame from either source.
     */
    public interface OnWifiCameraEventListener {
        void onPreviewing();

        void onPreviewStart();

        void onPreviewStop();

        void onNormal();

        void onLowPower();

        void onSingleTouch();
    }
}
