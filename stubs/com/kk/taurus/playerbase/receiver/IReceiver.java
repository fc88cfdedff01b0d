// Stand-in for the playerbase library's receiver (a cover or other part bound to a video view).
package com.kk.taurus.playerbase.receiver;

import android.os.Bundle;

import com.kk.taurus.playerbase.widget.BaseVideoView;

public interface IReceiver {
    /** Called when the group is set on a video view. */
    void bindVideoView(BaseVideoView videoView, ReceiverGroup group);

    void onPlayerEvent(int eventCode, Bundle bundle);

    /** A group value was put. */
    void onValueUpdate(String key, boolean value);
}
