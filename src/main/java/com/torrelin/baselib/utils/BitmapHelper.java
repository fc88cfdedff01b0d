package com.torrelin.baselib.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class BitmapHelper {

	/**
	 * Decodes one JPEG frame; null when it cannot be decoded.
	 */
	public static Bitmap asBitmap(byte[] jpeg) {
		// jpeg must not be null; its length is read directly.
		return BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
	}
}
