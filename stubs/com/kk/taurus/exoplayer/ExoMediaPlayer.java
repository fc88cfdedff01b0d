// Stand-in for playerbase's ExoPlayer decoder. Here it is only a name in a DecoderPlan:
// BaseVideoView plays with Android's MediaPlayer. init keeps the context it is given.
package com.kk.taurus.exoplayer;

import android.content.Context;

public class ExoMediaPlayer {
    private static Context appContext;

    public static void init(Context context) {
        appContext = context;
    }
}
