/*
 * Keeps one USB camera's supported resolutions, sorted by width then height and freed of repeats
 * when built, together with the chosen current size and a product id. getFirstSize picks a default
 * from the sorted list and records it as the current size, which setCurSize can override.
 */
package com.drasano.idepstech.usb;

import com.torrelin.baselib.utils.DDLog;
import com.serenegiant.usb.Size;

import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

/**
 * USB各个摄像头设备的配置项
 */
public class UsbConfig {

    /**
     * Only stored and returned in this class.
     */
    private int productId;//USB摄像头的产品ID
    private Size curSize;//当前分辨率
    private List<Size> supportSizes;//支持的所有分辨率

    /**
     * Sizes are sorted by width, then height, ascending, so that repeated sizes sit together and
     * are dropped. The caller's list is modified in place and kept by reference.
     */
    public UsbConfig(List<Size> supportSizes) {

        this.supportSizes = supportSizes;
        sort(this.supportSizes);
        print();
        removeRepeat(this.supportSizes);
        print();
    }

    /**
     * As the list is sorted ascending, the first width in 640..1280 is the smallest such size: for
     * 320x240, 640x480, 1280x720 this returns 640x480. With no width in range, index 0 wins, e.g.
     * 1920x1080 out of 1920x1080 and 2560x1440. A null or empty list returns null and leaves
     * curSize unchanged.
     */
    public Size getFirstSize() {
        if (supportSizes != null && supportSizes.size() > 0) {
            for (Size s : supportSizes) {
                // 优先使用宽度在640~1280之间的分辨率
                if (640 <= s.width && s.width <= 1280) {
                    curSize = s;
                    return s;
                }
            }
            curSize = supportSizes.get(0);
            return supportSizes.get(0);
        } else {
            return null;
        }
    }

    public Size getCurSize() {
        return curSize;
    }

    public void setCurSize(Size size) {
        curSize = size;
    }

    public List<Size> getSupportSizes() {
        return supportSizes;
    }

    // Size按照宽度从小到大排序，宽度相同按高度从小到大
    private void sort(List<Size> sizes) {
        // Collections.sort is stable, so sizes with equal width and height keep their original
        // order, and removeRepeat keeps the first listed of them.
        Collections.sort(sizes, new Comparator<Size>() {
            @Override
            public int compare(Size o1, Size o2) {
                if (o1.width != o2.width) {
                    return Integer.compare(o1.width, o2.width);
                } else {
                    return Integer.compare(o1.height, o2.height);
                }
            }
        });
    }

    /**
     * Only width and height are compared, so sizes that differ just in stream type collapse into
     * one entry; e.g. 640x480, 640x480, 1280x720 becomes 640x480, 1280x720. Starting from 0 and 0
     * means a leading 0x0 entry is dropped as well.
     */
    private void removeRepeat(List<Size> sizes) {
        Iterator<Size> iterator = sizes.iterator();
        int preWidth = 0;
        int preHeight = 0;
        while (iterator.hasNext()) {
            Size s = iterator.next();
            // Only neighbours are compared, so this relies on the width and height sort running first.
            if (preWidth == s.width && preHeight == s.height) {
                iterator.remove();
            }
            preWidth = s.width;
            preHeight = s.height;
        }
    }

    /**
     * Drops widths above 2048 and, for stream type 0, widths of 1280 or more; e.g. a type 0
     * 1280x720 goes but a type 0 640x480 stays.
     */
    private void removeOthers(List<Size> sizes) {
        Iterator<Size> iterator = sizes.iterator();
        while (iterator.hasNext()) {
            Size s = iterator.next();
            if (s.width > 2048 || (s.getStreamType() == 0 && s.width >= 1280)) {
                iterator.remove();
            }
        }
    }

    /**
     * The constructor calls this before and after removeRepeat, so the log shows the list both
     * with and without repeats.
     */
    public void print() {
        for (int i = 0; i < supportSizes.size(); i++) {
            DDLog.i("Size:" + supportSizes.get(i).width + "x" + supportSizes.get(i).height);
        }
        DDLog.w("==============================");
    }

    public int getProductId() {
        return productId;
    }

    public void setProductId(int productId) {
        this.productId = productId;
    }
}
