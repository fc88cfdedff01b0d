package com.torrelin.baselib.utils;

import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;

public class FileUtil {

	/**
	 * Size of a file, or of every file under a directory, in the unit sizeType names:
	 * 1 = B, 2 = KB, 3 = MB, 4 = GB (1024-based).
	 */
	public static double getFileOrFilesSize(String path, int sizeType) {
		// A path that does not exist has length 0, so the result is 0.
		double size = getSize(new File(path));
		// For example, sizeType 3 turns 3145728 bytes into 3.0. A sizeType of 1 or less leaves
		// bytes.
		for (int i = 1; i < sizeType; i++) {
			size /= 1024;
		}
		return size;
	}

	private static long getSize(File file) {
		if (!file.isDirectory()) {
			return file.length();
		}
		long size = 0;
		File[] children = file.listFiles();
		// listFiles returns null for an unreadable directory, which then counts as 0.
		if (children != null) {
			for (File child : children) {
				size += getSize(child);
			}
		}
		return size;
	}

	/**
	 * Writes the bitmap as a JPEG (quality 100), creating missing parent directories. Returns false
	 * on any failure.
	 */
	public static boolean saveBitmap(String path, Bitmap bitmap) {
		File file = new File(path);
		File parent = file.getParentFile();
		if (parent != null && !parent.exists()) {
			// The result of mkdirs is not checked; a failure shows up when the file is opened
			// below.
			parent.mkdirs();
		}
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(file);
			// compress can return false without throwing.
			return bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
		} catch (Exception e) {
			DDLog.e("saveBitmap failed: " + e.getMessage());
			return false;
		} finally {
			if (out != null) {
				try {
					// A close error is ignored; the return value is already decided.
					out.close();
				} catch (Exception e) {
				}
			}
		}
	}
}
