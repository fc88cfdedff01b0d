// Stand-in for the USB camera library's preview view: a TextureView that reports its surface's
// life to a CameraViewInterface.Callback.
package com.serenegiant.usb.widget;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.TextureView;

public class UVCCameraTextureView extends TextureView implements CameraViewInterface, TextureView.SurfaceTextureListener {
    private Callback callback;
    private Surface surface;
    private boolean created;

    public UVCCameraTextureView(Context context) {
        this(context, null);
    }

    public UVCCameraTextureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setSurfaceTextureListener(this);
    }

    /** A callback set after the surface exists is told about it at once. */
    public void setCallback(Callback callback) {
        this.callback = callback;
        if (callback != null && created) callback.onSurfaceCreated(this, surface);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // A TextureView gets its SurfaceTexture only from a hardware-accelerated window, which the
        // test host (Robolectric) never has. So, when attached with none available, the view makes
        // its own SurfaceTexture and reports that surface (null if even that can't be made), so
        // "surface + connected device" can be met there too.
        if (!created && !isAvailable()) {
            Surface s = null;
            try {
                s = new Surface(new SurfaceTexture(0));
            } catch (Throwable e) {
            }
            created(s);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        destroyed();
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
        destroyed();
        created(new Surface(texture));
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width, int height) {
        if (callback != null) callback.onSurfaceChanged(this, surface, width, height);
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
        destroyed();
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture texture) {
    }

    private void created(Surface s) {
        surface = s;
        created = true;
        if (callback != null) callback.onSurfaceCreated(this, s);
    }

    private void destroyed() {
        if (!created) return;
        created = false;
        if (callback != null) callback.onSurfaceDestroy(this, surface);
        if (surface != null) surface.release();
        surface = null;
    }
}
