// Stand-in for the USB camera library's callback that reports the sizes an opened camera offers.
package com.serenegiant.usb;

import java.util.List;

public interface OnSizeCallback {
    void onSupportSizes(List<Size> sizes);
}
