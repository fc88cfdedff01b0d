// Stand-in for the player's controller cover: a row of buttons (back, play/pause, full screen)
// laid over the video view. A tap elsewhere on the video shows/hides them and is reported; the
// buttons raise requests through the video view's event handler.
package com.kk.taurus.exoplayer.cover;

import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.kk.taurus.playerbase.assist.OnVideoViewEventHandler;
import com.kk.taurus.playerbase.event.OnPlayerEventListener;
import com.kk.taurus.playerbase.receiver.IReceiver;
import com.kk.taurus.playerbase.receiver.ReceiverGroup;
import com.kk.taurus.playerbase.widget.BaseVideoView;

public class ControllerCover extends LinearLayout implements IReceiver, View.OnClickListener {
    public static final int REQUEST_BACK = -100;
    public static final int REQUEST_TOGGLE_SCREEN = -104;
    public static final int REQUEST_ERROR_SHOW = -111;
    private static final String KEY_TOP_ENABLE = "controller_top_enable";
    private static final String KEY_LANDSCAPE = "isLandscape";

    private final Button btnBack;
    private final Button btnPlay;
    private final Button btnScreen;
    private BaseVideoView videoView;
    private boolean showing = true;
    private boolean topEnable;
    private boolean landscape;
    private onVideoViewTapListener tapListener;

    public interface onVideoViewTapListener {
        void onVideoViewTap(boolean isShowing);
    }

    public ControllerCover(Context context) {
        super(context);
        setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        btnBack = addButton("Back");
        btnPlay = addButton("Play");
        btnScreen = addButton("Full screen");
        setOnClickListener(this);
        update();
    }

    private Button addButton(String text) {
        Button button = new Button(getContext());
        button.setText(text);
        button.setOnClickListener(this);
        addView(button);
        return button;
    }

    public void setOnVideoViewTapListener(onVideoViewTapListener listener) {
        tapListener = listener;
    }

    @Override
    public void onClick(View v) {
        if (v == this) {
            showing = !showing;
            update();
            if (tapListener != null) tapListener.onVideoViewTap(showing);
        } else if (videoView == null) {
            return;
        } else if (v == btnBack) {
            videoView.sendAssistEvent(REQUEST_BACK, null);
        } else if (v == btnScreen) {
            videoView.sendAssistEvent(REQUEST_TOGGLE_SCREEN, null);
        } else if (v == btnPlay) {
            int state = videoView.getState();
            videoView.sendAssistEvent(state == BaseVideoView.STATE_STARTED ? OnVideoViewEventHandler.CODE_REQUEST_PAUSE
                    : state == BaseVideoView.STATE_PAUSED ? OnVideoViewEventHandler.CODE_REQUEST_RESUME
                    : OnVideoViewEventHandler.CODE_REQUEST_RETRY, null);
        }
    }

    @Override
    public void bindVideoView(BaseVideoView videoView, ReceiverGroup group) {
        this.videoView = videoView;
        topEnable = group.getGroupValue().getBoolean(KEY_TOP_ENABLE);
        landscape = group.getGroupValue().getBoolean(KEY_LANDSCAPE);
        update();
    }

    @Override
    public void onPlayerEvent(int eventCode, Bundle bundle) {
        // Completion and errors bring the controls back; an error also asks for the error display.
        if (eventCode == OnPlayerEventListener.PLAYER_EVENT_ON_PLAY_COMPLETE || eventCode == OnPlayerEventListener.PLAYER_EVENT_ON_ERROR) {
            showing = true;
        }
        update();
        if (eventCode == OnPlayerEventListener.PLAYER_EVENT_ON_ERROR && videoView != null) {
            videoView.sendAssistEvent(REQUEST_ERROR_SHOW, bundle);
        }
    }

    @Override
    public void onValueUpdate(String key, boolean value) {
        if (KEY_TOP_ENABLE.equals(key)) topEnable = value;
        if (KEY_LANDSCAPE.equals(key)) landscape = value;
        update();
    }

    private void update() {
        btnBack.setVisibility(showing && topEnable ? VISIBLE : GONE);
        btnPlay.setText(videoView != null && videoView.getState() == BaseVideoView.STATE_STARTED ? "Pause" : "Play");
        btnPlay.setVisibility(showing ? VISIBLE : INVISIBLE);
        btnScreen.setText(landscape ? "Exit full screen" : "Full screen");
        btnScreen.setVisibility(showing ? VISIBLE : INVISIBLE);
    }
}
