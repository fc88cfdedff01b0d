package com.torrelin.baselib.utils;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * Converts NV21 frames (Y plane, then interleaved V and U) to ARGB bitmaps in plain Java.
 */
public class NV21ToBitmap {

	/**
	 * Cheap: keeps no state, so it may be built on any thread. The context is not needed.
	 */
	public NV21ToBitmap(Context context) {
	}

	/**
	 * BT.601 limited-range conversion. Returns null for missing or short data, or for sizes that
	 * are not positive and even.
	 */
	public Bitmap nv21ToBitmap(byte[] nv21, int width, int height) {
		if (nv21 == null || width <= 0 || height <= 0 || width % 2 != 0 || height % 2 != 0
				|| nv21.length < width * height * 3 / 2) {
			return null;
		}
		int frameSize = width * height;
		int[] argb = new int[frameSize];
		for (int j = 0; j < height; j++) {
			// One chroma row of width bytes (width / 2 VU pairs) serves two luma rows.
			int uvRow = frameSize + (j >> 1) * width;
			for (int i = 0; i < width; i++) {
				int y = (nv21[j * width + i] & 0xFF) - 16;
				if (y < 0) {
					y = 0;
				}
				// Two neighbouring pixels share one pair; i & ~1 rounds down to the pair's start,
				// with V first and then U.
				int uvIndex = uvRow + (i & ~1);
				int v = (nv21[uvIndex] & 0xFF) - 128;
				int u = (nv21[uvIndex + 1] & 0xFF) - 128;
				// The coefficients are BT.601 factors scaled by 1024, for example 1.164 * 1024 ≈
				// 1192 and 1.596 * 1024 ≈ 1634.
				int y1192 = 1192 * y;
				int r = clamp(y1192 + 1634 * v);
				int g = clamp(y1192 - 833 * v - 400 * u);
				int b = clamp(y1192 + 2066 * u);
				// Each channel is an 18-bit value; the shifts move its top 8 bits into place. For
				// red, r << 6 moves bits 17-10 to bits 23-16.
				argb[j * width + i] = 0xFF000000 | ((r << 6) & 0xFF0000) | ((g >> 2) & 0xFF00) | ((b >> 10) & 0xFF);
			}
		}
		return Bitmap.createBitmap(argb, width, height, Bitmap.Config.ARGB_8888);
	}

	private static int clamp(int value) {
		// 262143 is 2^18 - 1, which is 255 scaled by 1024 with its low bits filled.
		return value < 0 ? 0 : (value > 262143 ? 262143 : value);
	}
}
