// Stand-in for the USB camera library's camera handler; only its preview-frame callback is used.
package com.serenegiant.usb.common;

public abstract class AbstractUVCCameraHandler {

    public interface OnPreViewResultListener {
        /** One preview frame in NV21 (width*height*3/2 bytes). */
        void onPreviewResult(byte[] nv21, int width, int height);
    }
}
