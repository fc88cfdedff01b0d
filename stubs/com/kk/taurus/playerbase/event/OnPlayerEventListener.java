// Stand-in for the playerbase library's player event listener.
package com.kk.taurus.playerbase.event;

import android.os.Bundle;

public interface OnPlayerEventListener {
    int PLAYER_EVENT_ON_PLAY_COMPLETE = -99016;
    // This stand-in's own codes: any other state change (bundle "state"), and a player error
    // (bundle "what", "extra").
    int PLAYER_EVENT_ON_STATE_CHANGED = -99000;
    int PLAYER_EVENT_ON_ERROR = -88000;

    void onPlayerEvent(int eventCode, Bundle bundle);
}
