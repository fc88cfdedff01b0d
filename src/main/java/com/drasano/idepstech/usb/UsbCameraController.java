/*
 * Drives a USB camera through the UVCCameraHelper singleton and feeds its frames to the shared
 * PreviewManager. The constructor wires a surface callback and a USB monitor callback. startPlay
 * needs both a created surface and a connected device, and each side checks the other's flag, so
 * whichever comes second starts it. Each NV21 frame is split into planar Y, U and V buffers for
 * PreviewManager, which also handles recording, photos and rotation once a frame has arrived.
 * While no frame has come, a handler-driven retry reapplies the resolution every 3000 ms, and
 * onActivityStart and onActivityStop resume and pause frame forwarding with the activity.
 */
package com.drasano.idepstech.usb;

import android.app.Activity;
import android.hardware.usb.UsbDevice;
import android.os.Handler;
import android.view.Surface;

import com.torrelin.baselib.SPHelper;
import com.torrelin.baselib.config.GlobalState;
import com.torrelin.baselib.config.UsbDeviceConfig;
import com.torrelin.baselib.listeners.OnPreviewCloseListener;
import com.torrelin.baselib.listeners.OnRecordingStateListener;
import com.torrelin.baselib.listeners.OnTakePhotoStateListener;
import com.torrelin.baselib.utils.DDLog;
import com.jiangdg.usbcamera.UVCCameraHelper;
import com.drasano.idepstech.PreviewManager;
import com.drasano.idepstech.interfaces.ICameraController;
import com.drasano.idepstech.interfaces.IUsbCameraStateListener;
import com.drasano.idepstech.utils.FlavorUtils;
import com.drasano.idepstech.utils.YuvTransformer;
import com.drasano.idepstech.view.Android10NotSupportDialog;
import com.serenegiant.usb.OnSizeCallback;
import com.serenegiant.usb.Size;
import com.serenegiant.usb.common.AbstractUVCCameraHandler;
import com.serenegiant.usb.widget.CameraViewInterface;
import com.serenegiant.usb.widget.UVCCameraTextureView;

import java.util.List;

/**
 * USB摄像头控制相关
 */
public class UsbCameraController implements ICameraController {
    private final String TAG = "DDLog";
    private Activity context;
    private UVCCameraTextureView uvcCameraPreview;
    private Android10NotSupportDialog android10NGDialog;//安卓10程序对手机不支持的提示
    private boolean isPreviewing = false;        // 是否正在回显（有回显数据回来即为true）
    private boolean isUserPause = false;        //用户暂停或进入后台时 停止数据回调
    private IUsbCameraStateListener listener;            // usb摄像头状态监听
    /**
     * Built without a Looper, so it posts to the thread that constructed the controller; the retry
     * runnable and reconnect both run there.
     */
    private Handler handler = new Handler();
    private int previewWidth;        // 实际回显的摄像头分辨率宽
    private int previewHeight;    // 实际回显的摄像头分辨率高
    private boolean isConnected = false;                                    //是否处于连接状态
    private boolean isSurfaceCreate = false;                                //surfaceview被创建
    private boolean isRequest = false;                                    //是否正在请求权限
    /**
     * Delay in milliseconds between retry checks.
     */
    private int reConnectTimeout = 3000;
    /**
     * Retry budget, reset to 10 on connect, on stop and whenever a check finds frames arriving.
     */
    private int reConnectCount = 10;
    /**
     * Decrements before checking, so from 10 it calls reconnect ten times, at counts 9 down to 0,
     * and gives up at -1. Each reconnect re-posts this runnable; once a frame has arrived the
     * count is reset and nothing is re-posted, which ends the loop.
     */
    private Runnable reConnectRunnable = new Runnable() {
        @Override
        public void run() {
            reConnectCount--;
            if (reConnectCount < 0) return;
            if (!isPreviewing) {

                reconnect();
            } else {
                reConnectCount = 10;
            }
        }
    };

    public UsbCameraController(Activity context, UVCCameraTextureView uvcCameraPreview, IUsbCameraStateListener listener) {
        this.context = context;
        this.uvcCameraPreview = uvcCameraPreview;
        this.listener = listener;
        initUsbCamera();
    }

    private void initUsbCamera() {
        // Surface events only flip isSurfaceCreate; starting preview also needs isConnected, so
        // whichever of this callback and the size callback in onConnectDev runs second calls
        // startPlay.
        uvcCameraPreview.setCallback(new CameraViewInterface.Callback() {
            @Override
            public void onSurfaceCreated(CameraViewInterface cameraViewInterface, Surface surface) {
                DDLog.w("onSurfaceCreated");
                isSurfaceCreate = true;
                if (isConnected) {

                    startPlay();
                }
            }

            @Override
            public void onSurfaceChanged(CameraViewInterface cameraViewInterface, Surface surface, int width, int height) {
            }

            @Override
            public void onSurfaceDestroy(CameraViewInterface cameraViewInterface, Surface surface) {

                isSurfaceCreate = false;
                DDLog.w("onSurfaceDestroy");
            }
        });

        UVCCameraHelper.getInstance().createUVCCamera(uvcCameraPreview);
        UVCCameraHelper.getInstance().initUSBMonitor(context, new UVCCameraHelper.OnMyDevConnectListener() {

            @Override
            public void onAttachDev(UsbDevice usbDevice) {

                DDLog.w("onAttachDev");

                // Dialog work is moved to the UI thread with runOnUiThread; the dialog is created
                // once, reused, and only shown when not already visible.
                if (GlobalState.isAndroid10TargetOver28) {
                    context.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (android10NGDialog == null) {
                                android10NGDialog = new Android10NotSupportDialog(context);
                            }
                            if (!android10NGDialog.isShowing()) {
                                android10NGDialog.show();
                            }
                        }
                    });

                }
                // 未在请求权限、已有权限且WIFI设备未连接时 请求打开摄像头
                if (!isRequest && UVCCameraHelper.getInstance().hasPermission(usbDevice) && !GlobalState.isWifiDeviceConnected) {
                    // isRequest blocks a second request while one is pending and also tells
                    // onDettachDev that the camera must be closed.
                    isRequest = true;
                    // request open permission 请求打开权限
                    UVCCameraHelper.getInstance().requestPermission(0);
                }
            }

            @Override
            public void onDettachDev(UsbDevice usbDevice) {
                DDLog.w("onDettachDev");

                // The camera is closed only when this controller requested it, but preview state
                // is reset in every case and the pending retry is cancelled so it cannot reconnect
                // a detached device.
                if (isRequest) {
                    // close camera
                    isRequest = false;
                    UVCCameraHelper.getInstance().closeCamera();
                }
                isConnected = false;
                isPreviewing = false;

                handler.removeCallbacks(reConnectRunnable);
                PreviewManager.getInstance().clearView();
                if (listener != null)
                    listener.onDisconnect();
            }

            @Override
            public void onConnectDev(UsbDevice usbDevice, boolean connected) {
                isConnected = connected;
                // The listener hears about connect and preview start whatever the connected flag
                // says.
                if (listener != null) {
                    listener.onConnect();
                    listener.onPreviewStart();
                }
                DDLog.i(("开始连接:" + connected));
                // Fresh retry budget for this connection, set before startPlay arms the first
                // check.
                reConnectCount = 10;
                UVCCameraHelper.getInstance().openCamera(new OnSizeCallback() {
                    @Override
                    public void onSupportSizes(final List<Size> sizes) {
                        // Without a size list nothing is configured and preview does not start.
                        if (sizes == null) return;
                         GlobalState.usbDeviceConfig = new UsbDeviceConfig(sizes);
                        GlobalState.usbDeviceConfig.setCurSize(GlobalState.usbDeviceConfig.getFirstSize());
                        // For the Eutto flavor a 1280x720 MJPEG size replaces the default when the
                        // device lists one; if several match, the last one in the list wins.
                        if (FlavorUtils.isEutto()) {
                            List<Size> sizeList = GlobalState.usbDeviceConfig.getSupportSizes();
                            for (Size size : sizeList) {

                                if (size.width == 1280 && size.height == 720 && size.type == GlobalState.FORMAT_MJPEG) {
                                    GlobalState.usbDeviceConfig.setCurSize(size);
                                }
                            }
                        }
                        // Format and size are set on the helper before startPlay so the preview
                        // opens with the chosen size.
                        UVCCameraHelper.getInstance().setDefaultFrameFormat(GlobalState.usbDeviceConfig.getCurSize().getStreamType());
                        UVCCameraHelper.getInstance().setDefaultPreviewSize(GlobalState.usbDeviceConfig.getCurSize().width, GlobalState.usbDeviceConfig.getCurSize().height);

                        if (isSurfaceCreate) {

                            startPlay();
                        }
                    }
                });
            }

            @Override
            public void onDisConnectDev(UsbDevice usbDevice) {
                DDLog.w("断开连接");
                isPreviewing = false;
            }
        });
        // Width and height are saved for recording and photos, and the first frame flips
        // isPreviewing, which the retry check and the capture methods rely on.
        UVCCameraHelper.getInstance().setOnPreviewFrameListener(new AbstractUVCCameraHandler.OnPreViewResultListener() {
            @Override
            public void onPreviewResult(byte[] nv21Yuv, int width, int height) {
                previewWidth = width;
                previewHeight = height;
                if (!isPreviewing) {
                    isPreviewing = true;
                    listener.onPreviewing();
                }
                // Frames still mark the camera as previewing while paused, so the retry stays
                // quiet, but nothing reaches PreviewManager.
                if (isUserPause)            //用户点击暂停 或者 app进入后台
                    return;
                // NV21 is 4:2:0, so each chroma plane is a quarter of the luma plane: a 1280x720
                // frame gives Y 921600 bytes and U and V 230400 bytes each, allocated fresh for
                // every frame.
                byte[] y = new byte[width * height];
                byte[] u = new byte[width * height / 4];
                byte[] v = new byte[width * height / 4];
                YuvTransformer.nv21ToYuv420(nv21Yuv, y, u, v, width, height);

                PreviewManager.getInstance().onPreviewData(y, u, v, width, height, true);
            }
        });
    }


    @Override
    public void startPreview() {
    }

    /**
     * Besides starting the helper's preview and resuming PreviewManager, this arms the first retry
     * check 3000 ms later.
     */
    private void startPlay() {
        UVCCameraHelper.getInstance().startPreview(uvcCameraPreview);
        PreviewManager.getInstance().onResume();
        handler.postDelayed(reConnectRunnable, reConnectTimeout);
    }

    @Override
    public void startRecording(OnRecordingStateListener listener) {
        // previewWidth and previewHeight stay 0 until the first frame, so recording is refused
        // until then; takePicture and rotateVideo use the same guard.
        if (!isPreviewing) {
            return;
        }
        // 1: USB录像文件类型
        PreviewManager.getInstance().startRecord(GlobalState.TYPE_USB, previewWidth, previewHeight, listener);
    }

    @Override
    public int getRecordTime() {
        return PreviewManager.getInstance().getRecordTime();
    }

    @Override
    public void stopRecording() {
        PreviewManager.getInstance().stopRecord();
    }


    @Override
    public void onRecordError() {
        PreviewManager.getInstance().onRecordError();
    }

    @Override
    public boolean isRecord() {
        return PreviewManager.getInstance().isRecord();
    }

    @Override
    public void switchAudio(boolean enabled) {

        // Only the stored preference changes here; this class touches no live audio setting.
        SPHelper.getInstance().setAudioEnable(enabled);
    }


    @Override
    public void takePicture(OnTakePhotoStateListener listener) {
        if (!isPreviewing) {
            return;
        }
        PreviewManager.getInstance().takePhoto(previewWidth, previewHeight, listener);
    }

    @Override
    public void rotateVideo() {
        if (!isPreviewing) {
            return;
        }
        PreviewManager.getInstance().rotate();
    }

    @Override
    public boolean isMirror() {
        // No mirror state is kept for the USB camera, so this is fixed at false and setMirror does
        // nothing.
        return false;
    }

    @Override
    public void setMirror(boolean isMirror) {

    }

    @Override
    public void switchResolution() {

    }

    @Override
    public boolean isPreviewing() {
        return isPreviewing;
    }

    /**
     * 按当前分辨率重新设置并恢复回显，之后再次检查是否需要重连
     */
    private void reconnect() {
        // The resolution update and resume are posted rather than run inline, and the next check
        // is armed at once so the retry runnable re-evaluates after 3000 ms. The size used is
        // whatever GlobalState.usbDeviceConfig currently holds.
        handler.post(new Runnable() {
            @Override
            public void run() {

                DDLog.w("重新连接");
                UVCCameraHelper.getInstance().updateResolution(
                        GlobalState.usbDeviceConfig.getCurSize().width,
                        GlobalState.usbDeviceConfig.getCurSize().height,
                        GlobalState.usbDeviceConfig.getCurSize().getStreamType());
                PreviewManager.getInstance().onResume();
            }
        });
        handler.postDelayed(reConnectRunnable, reConnectTimeout);
    }

    public void onActivityStart() {
        UVCCameraHelper.getInstance().registerUSB();
        // True only after onActivityStop; if the device is still connected, the listener is told
        // preview restarts, and reconnect reapplies the resolution and rearms the retry with the
        // budget that stop reset to 10.
        if (isUserPause) {
            isUserPause = false;
            if (isConnected) {

                if (listener != null)
                    listener.onPreviewStart();
                reconnect();
            }
        }
    }

    @Override
    public void onActivityPause() {

    }

    @Override
    public void onActivityResume() {

    }

    public void onActivityStop() {
        // Unregistering USB, pausing frame forwarding and cancelling the retry together stop any
        // reconnect while the activity is hidden; the reset gives the next start a full ten
        // retries.
        UVCCameraHelper.getInstance().unregisterUSB();
        isUserPause = true;
        stopRecording();
        handler.removeCallbacks(reConnectRunnable);
        reConnectCount = 10;
        PreviewManager.getInstance().onPause();
    }

    @Override
    public void onActivityDestroy() {
        // The helper is a singleton, so this release acts on the instance every user of
        // UVCCameraHelper.getInstance() shares.
        UVCCameraHelper.getInstance().release();
    }


    @Override
    public void saveVideoToGallery() {

    }

    @Override
    public void stopPreview(OnPreviewCloseListener listener) {

    }
}
