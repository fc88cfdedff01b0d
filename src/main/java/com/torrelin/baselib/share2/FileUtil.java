package com.torrelin.baselib.share2;

import android.content.Context;
import android.net.Uri;
import android.os.Build;

import androidx.core.content.FileProvider;

import com.torrelin.baselib.config.GlobalState;
import com.torrelin.baselib.utils.CommonUtil;

import java.io.File;

public class FileUtil {

	/**
	 * A Uri other apps can read: a FileProvider content Uri from API 24, a file Uri below. The
	 * content type is not needed to build it. Falls back to a file Uri when there is no provider or
	 * it does not cover the file.
	 */
	public static Uri getFileUri(Context context, String contentType, File file) {
		String authority = null;
		// Below API 24 authority stays null, so a file Uri is returned.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			// A configured authority wins; otherwise the manifest is searched on every call.
			authority = GlobalState.fileProviderAuthority != null
					? GlobalState.fileProviderAuthority : CommonUtil.getFileProviderAuthority(context);
		}
		if (authority != null) {
			try {
				return FileProvider.getUriForFile(context, authority, file);
			} catch (IllegalArgumentException e) {
				// getUriForFile throws IllegalArgumentException when the file lies outside the
				// provider's configured paths.
				return Uri.fromFile(file);
			}
		}
		return Uri.fromFile(file);
	}
}
