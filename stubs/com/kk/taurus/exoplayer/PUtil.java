// Stand-in for the player's small screen/activity helpers.
package com.kk.taurus.exoplayer;

import android.app.Activity;
import android.content.Context;

public class PUtil {

    public static int dip2px(Context context, float dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static int getScreenW(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    /** "Top" here: not finishing and its window has input focus (the one the user is using). */
    public static boolean isTopActivity(Activity activity) {
        return !activity.isFinishing() && activity.hasWindowFocus();
    }
}
