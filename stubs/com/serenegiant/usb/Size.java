// Stand-in for the USB camera library's Size (one frame size/format a UVC camera offers).
package com.serenegiant.usb;

public class Size {
    public int type;    // frame format: 6 = MJPEG, 4 = YUV
    public int width;
    public int height;

    public Size(int type, int width, int height) {
        this.type = type;
        this.width = width;
        this.height = height;
    }

    public int getStreamType() {
        return type;
    }

    @Override
    public String toString() {
        return width + "x" + height;
    }
}
