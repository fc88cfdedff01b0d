/*
 * Holds the frame sizes a USB camera reports and the size currently chosen. The constructor
 * normalizes the list in place: it sorts by width, drops YUV entries when any MJPEG entry exists,
 * removes adjacent duplicates and logs the result. getFirstSize then picks a preview size from
 * that list and records it as current, and setCurSize can replace it later.
 */
package com.torrelin.baselib.config;

import com.torrelin.baselib.utils.DDLog;
import com.serenegiant.usb.Size;

import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public class UsbDeviceConfig {

	private List<Size> supportSizes;
	private Size curSize;
	private int productId;

	/**
	 * The given list is stored and changed itself, so it must be mutable; a null list makes the
	 * sort throw.
	 */
	public UsbDeviceConfig(List<Size> supportSizes) {
		this.supportSizes = supportSizes;
		// Sorts ascending by width; Collections.sort is stable, so entries of equal width keep
		// their reported order.
		sort(this.supportSizes);
		// This must run before the duplicate pass; otherwise an MJPEG size listed after its YUV
		// twin would be dropped as a duplicate and the YUV one then removed, losing the size.
		removeYuvIfHasMjpeg(this.supportSizes);
		removeRepeat(this.supportSizes);
		print();
	}

	/**
	 * Picks the first size with width from 640 to 1280 inclusive, which after sorting is the
	 * narrowest such size: widths [320, 640, 1280] give 640. If none qualifies, it falls back to
	 * the first, narrowest entry. A null or empty list returns null and leaves curSize unchanged.
	 */
	public Size getFirstSize() {
		if (supportSizes != null && supportSizes.size() > 0) {
			for (Size size : supportSizes) {
				if (640 <= size.width && size.width <= 1280) {
					curSize = size;
					return curSize;
				}
			}
			curSize = supportSizes.get(0);
			return curSize;
		}

		return null;
	}

	public Size getCurSize() {
		return curSize;
	}

	public void setCurSize(Size curSize) {
		this.curSize = curSize;
	}

	public List<Size> getSupportSizes() {
		return supportSizes;
	}

	private void sort(List<Size> list) {
		Collections.sort(list, new Comparator<Size>() {
			@Override
			public int compare(Size o1, Size o2) {
				return Integer.compare(o1.width, o2.width);
			}
		});
	}

	/**
	 * Drops an entry whose width and height both equal the entry just before it; only neighbours
	 * are compared.
	 */
	private void removeRepeat(List<Size> list) {
		Iterator<Size> it = list.iterator();
		int temp_width = 0;
		int temp_height = 0;
		Size size;
		while (it.hasNext()) {
			size = it.next();
			if (temp_width == size.width && temp_height == size.height) {
				it.remove();
			}
			temp_width = size.width;
			temp_height = size.height;
		}
	}

	/**
	 * The first pass only checks whether any MJPEG-typed size exists. The second removes every
	 * YUV-typed entry and leaves other types alone, and a list with no MJPEG entry is unchanged.
	 */
	private void removeYuvIfHasMjpeg(List<Size> list){
		boolean hasMjpeg = false;
		Iterator<Size> itMjpeg = list.iterator();
		while (itMjpeg.hasNext()) {
			if (itMjpeg.next().type == GlobalState.FORMAT_MJPEG) {
				hasMjpeg = true;
				break;
			}
		}

		if (hasMjpeg) {
			Iterator<Size> itYuv = list.iterator();
			while (itYuv.hasNext()) {
				if (itYuv.next().type == GlobalState.FORMAT_YUV) {
					itYuv.remove();
				}
			}
		}
	}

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
