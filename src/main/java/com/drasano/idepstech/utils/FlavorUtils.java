/*
 * Reports which product flavor the build was made for by comparing BuildConfig.FLAVOR with two
 * fixed names, ignoring case, so DEPSTECHVIEW also matches DepstechView.
 */
package com.drasano.idepstech.utils;

import com.drasano.idepstech.BuildConfig;

public class FlavorUtils {
    private static final String FLAVOR_EUTTO = "Eutto";
    private static final String FLAVOR_DEPSTECH_VIEW = "DepstechView";

    public static boolean isEutto(){
        return BuildConfig.FLAVOR.toLowerCase().equals(FLAVOR_EUTTO.toLowerCase());
    }

    public static boolean isDepstechView(){
        return BuildConfig.FLAVOR.toLowerCase().equals(FLAVOR_DEPSTECH_VIEW.toLowerCase());
    }
}
