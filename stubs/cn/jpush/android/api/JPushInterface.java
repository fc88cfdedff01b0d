// Stand-in for the JPush push-service SDK: keeps what it is given and sends nothing (no traffic
// may leave this machine).
package cn.jpush.android.api;

import android.content.Context;

public class JPushInterface {
    private static boolean debugMode;
    private static Context appContext;

    public static void setDebugMode(boolean debug) {
        debugMode = debug;
    }

    public static void init(Context context) {
        appContext = context;
    }
}
