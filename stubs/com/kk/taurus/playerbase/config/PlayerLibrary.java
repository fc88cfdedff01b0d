// Stand-in for the playerbase library's PlayerLibrary: keeps the application context it is given.
package com.kk.taurus.playerbase.config;

import android.content.Context;

public class PlayerLibrary {
    private static Context appContext;

    public static void init(Context context) {
        appContext = context;
    }
}
