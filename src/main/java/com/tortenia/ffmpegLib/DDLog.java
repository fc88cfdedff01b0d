/*
 * Sends log messages to android.util.Log only while debug output has been switched on with
 * setDebug. Each of the five levels has two forms: one takes a caller's tag and the other logs
 * under DEFAULT_TAG.
 */
package com.tortenia.ffmpegLib;

import android.util.Log;

public class DDLog {
    private static final String DEFAULT_TAG = "------DDLog------";

    /**
     * Starts false, so nothing is logged until setDebug(true) is called. Being static, the switch
     * applies to every caller in the process at once.
     */
    private static boolean isDebug = false;

    private static boolean isShowDetail = true;

    public static void setDebug(boolean isDebug) {
        DDLog.isDebug = isDebug;
    }

    public static void showDetail(boolean isShowDetail) {
        DDLog.isShowDetail = isShowDetail;
    }

    public static void v(String tag, String msg) {
        if (isDebug) {
            Log.v(tag, msg);
        }
    }

    public static void d(String tag, String msg) {
        if (isDebug) {
            Log.d(tag, msg);
        }
    }

    public static void i(String tag, String msg) {
        if (isDebug) {
            Log.i(tag, msg);
        }
    }

    public static void w(String tag, String msg) {
        if (isDebug) {
            Log.w(tag, msg);
        }
    }

    public static void e(String tag, String msg) {
        if (isDebug) {
            Log.e(tag, msg);
        }
    }

    /**
     * The tag-less overloads behave like the tagged ones above, with DEFAULT_TAG as the tag.
     */
    public static void v(String msg) {
        if (isDebug) {
            Log.v(DEFAULT_TAG, msg);
        }
    }

    public static void d(String msg) {
        if (isDebug) {
            Log.d(DEFAULT_TAG, msg);
        }
    }

    public static void i(String msg) {
        if (isDebug) {
            Log.i(DEFAULT_TAG, msg);
        }
    }

    public static void w(String msg) {
        if (isDebug) {
            Log.w(DEFAULT_TAG, msg);
        }
    }

    public static void e(String msg) {
        if (isDebug) {
            Log.e(DEFAULT_TAG, msg);
        }
    }
}
