package com.drasano.idepstech.utils;

import android.content.res.Resources;

public class UnitUtil {

    /**
     * Uses the system display density, so no Context is needed.
     */
    public static int dp2px(int dp) {
        // Rounded to nearest, e.g. 40 dp at density 2.75 gives 110 px.
        return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }
}
