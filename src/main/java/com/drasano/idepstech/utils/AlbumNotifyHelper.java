/*
 * Inserts one JPEG row, with its path and taking time, into the external images table.
 */
package com.drasano.idepstech.utils;

import android.content.ContentValues;
import android.content.Context;
import android.provider.MediaStore;

import com.torrelin.baselib.utils.DDLog;

/**
 * Registers a saved picture with the system media store so gallery apps list it.
 */
public class AlbumNotifyHelper {

    public static void insertImageToMediaStore(Context context, String path, long createTime) {
        // Any failure, such as a missing permission, is only logged, so saving a photo never fails
        // because of this step.
        try {
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.DATA, path);
            values.put(MediaStore.Images.Media.DATE_TAKEN, createTime);
            values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
            context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        } catch (Exception e) {
            DDLog.e("insertImageToMediaStore failed: " + e.getMessage());
        }
    }
}
