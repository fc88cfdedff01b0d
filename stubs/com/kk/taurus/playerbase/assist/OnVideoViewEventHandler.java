// Stand-in for the playerbase library's OnVideoViewEventHandler: handles the requests covers
// raise on a BaseVideoView (pause, resume, retry); subclasses add their own codes.
package com.kk.taurus.playerbase.assist;

import android.os.Bundle;

import com.kk.taurus.playerbase.widget.BaseVideoView;

public class OnVideoViewEventHandler {
    public static final int CODE_REQUEST_PAUSE = -66001;
    // This stand-in's own codes for the other two requests.
    public static final int CODE_REQUEST_RESUME = -66003;
    public static final int CODE_REQUEST_RETRY = -66005;

    public void onAssistHandle(BaseVideoView videoView, int eventCode, Bundle bundle) {
        switch (eventCode) {
            case CODE_REQUEST_PAUSE:
                videoView.pause();
                break;
            case CODE_REQUEST_RESUME:
                videoView.resume();
                break;
            case CODE_REQUEST_RETRY:
                requestRetry(videoView, bundle);
                break;
        }
    }

    /** Replays from the last known position, or from the start once playback has completed. */
    public void requestRetry(BaseVideoView videoView, Bundle bundle) {
        // Bundle ignored here; playerbase replays from the bundle's position, else 0.
        videoView.rePlay(videoView.getState() == BaseVideoView.STATE_PLAYBACK_COMPLETE ? 0 : videoView.getCurrentPosition());
    }
}
