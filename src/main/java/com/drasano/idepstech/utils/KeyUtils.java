/*
 * Enforces a 60-day usage window. The first call stores the current time in a cache file, and any
 * later call at least 60 days after that time shows a dialog that can't be dismissed. Either of
 * its buttons ends the app. The file work runs on a new thread, and the dialog is posted to the
 * activity's UI thread. Every exception is swallowed, so read or write errors never stop the app.
 */
package com.drasano.idepstech.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

public class KeyUtils {

    /**
     * 检查本地Key是否可用
     */
    public static void checkKey(final Activity context) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                File file = new File(context.getCacheDir(), "data.data");
                try {
                    // When the file is absent, the current time is written as 8 big-endian bytes,
                    // and no expiry check happens on this run.
                    if (!file.exists()) {
                        FileOutputStream fos = new FileOutputStream(file);
                        fos.write(long2Bytes(System.currentTimeMillis()));
                        fos.flush();
                        fos.close();
                    } else {

                        FileInputStream fis = new FileInputStream(file);

                        // available() is taken as the whole file size, and the timestamp comes
                        // from the first 8 bytes only.
                        byte[] buffer = new byte[fis.available()];
                        fis.read(buffer);
                        fis.close();

                        long time = bytes2Long(buffer);

                        // 60 * 24 * 60 * 60 * 1000L is 5,184,000,000 ms, which is 60 days; the int
                        // product 5,184,000 fits before the long multiply. For a stored time T,
                        // the dialog appears on any call at or after T + 5,184,000,000.
                        if (time + 60 * 24 * 60 * 60 * 1000L <= System.currentTimeMillis()) {
                            context.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    AlertDialog.Builder buil = new AlertDialog.Builder(context);
                                    buil.setTitle("Warring");
                                    buil.setMessage("KeyStore is not available !");
                                    buil.setCancelable(false);
                                    buil.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // Both buttons do the same thing: they close the
                                            // activity and end the process.
                                            context.finish();
                                            System.exit(0);
                                        }
                                    });
                                    buil.setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            context.finish();
                                            System.exit(0);
                                        }
                                    });
                                    buil.show();
                                }
                            });

                        }
                    }
                } catch (Exception e) {
                }
            }
        }).start();
    }


    public static byte[] long2Bytes(long msg) {
        byte[] data = new byte[8];
        for (int i = 0; i < data.length; i++) {
            // Big-endian order, so index 0 takes bits 56 to 63. For example, 258 becomes
            // 0,0,0,0,0,0,1,2.
            int offset = 64 - (i + 1) * 8;
            data[i] = (byte) ((msg >> offset) & 0xff);
        }
        return data;
    }

    public static long bytes2Long(byte[] aryByte) {
        // Inverse of long2Bytes, reading exactly the first 8 bytes. A shorter array throws
        // ArrayIndexOutOfBoundsException, which checkKey's catch absorbs.
        long ret = 0;
        for (int i = 0; i < 8; i++) {
            // Masking with 0xff stops a negative byte from sign-extending over the bits already
            // shifted in.
            ret = (ret << 8) | (aryByte[i] & 0xff);
        }
        return ret;
    }


}
