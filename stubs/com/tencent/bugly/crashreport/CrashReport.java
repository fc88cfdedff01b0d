// Stand-in for the Bugly crash-report SDK: keeps what it is given and reports nothing (no traffic
// may leave this machine).
package com.tencent.bugly.crashreport;

import android.content.Context;

public class CrashReport {
    private static Context appContext;
    private static String appId;
    private static boolean debug;

    public static void initCrashReport(Context context, String id, boolean isDebug) {
        appContext = context;
        appId = id;
        debug = isDebug;
    }
}
