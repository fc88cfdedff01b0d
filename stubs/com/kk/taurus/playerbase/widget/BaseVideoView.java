// Stand-in for the playerbase library's BaseVideoView: a FrameLayout that plays a DataSource with
// Android's MediaPlayer on a SurfaceView child, lays its ReceiverGroup's covers over the video and
// reports player events (to its listener and receivers) and cover requests (to its event handler).
package com.kk.taurus.playerbase.widget;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;

import com.kk.taurus.playerbase.assist.OnVideoViewEventHandler;
import com.kk.taurus.playerbase.entity.DataSource;
import com.kk.taurus.playerbase.event.OnPlayerEventListener;
import com.kk.taurus.playerbase.receiver.IReceiver;
import com.kk.taurus.playerbase.receiver.ReceiverGroup;

import java.io.IOException;

public class BaseVideoView extends FrameLayout implements SurfaceHolder.Callback,
        MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    public static final int STATE_END = -2;
    public static final int STATE_ERROR = -1;
    public static final int STATE_IDLE = 0;
    public static final int STATE_INITIALIZED = 1;
    public static final int STATE_PREPARED = 2;
    public static final int STATE_STARTED = 3;
    public static final int STATE_PAUSED = 4;
    public static final int STATE_STOPPED = 5;
    public static final int STATE_PLAYBACK_COMPLETE = 6;

    private SurfaceHolder holder;
    private MediaPlayer player;
    private DataSource dataSource;
    private int state = STATE_IDLE;
    private int position;   // last known position, ms
    private ReceiverGroup receiverGroup;
    private OnVideoViewEventHandler eventHandler;
    private OnPlayerEventListener eventListener;

    public BaseVideoView(Context context) {
        this(context, null);
    }

    public BaseVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        SurfaceView surfaceView = new SurfaceView(context);
        surfaceView.getHolder().addCallback(this);
        addView(surfaceView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /** Binds the group's receivers to this view; covers that are views are laid over the video. */
    public void setReceiverGroup(ReceiverGroup group) {
        if (receiverGroup != null) {
            for (IReceiver r : receiverGroup.getReceivers()) if (r instanceof View) removeView((View) r);
        }
        receiverGroup = group;
        for (IReceiver r : group.getReceivers()) {
            r.bindVideoView(this, group);
            if (r instanceof View) addView((View) r, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }
    }

    public void setEventHandler(OnVideoViewEventHandler handler) {
        eventHandler = handler;
    }

    public void setOnPlayerEventListener(OnPlayerEventListener listener) {
        eventListener = listener;
    }

    /** A receiver's request, handed to the event handler. */
    public void sendAssistEvent(int eventCode, Bundle bundle) {
        if (eventHandler != null) eventHandler.onAssistHandle(this, eventCode, bundle);
    }

    public int getState() {
        return state;
    }

    public int getCurrentPosition() {
        return player != null && isInPlaybackState() ? player.getCurrentPosition() : position;
    }

    public void setDataSource(DataSource dataSource) {
        releasePlayer();
        this.dataSource = dataSource;
        position = 0;
        setState(STATE_IDLE, OnPlayerEventListener.PLAYER_EVENT_ON_STATE_CHANGED);
    }

    public void start() {
        open(0);
    }

    public void rePlay(int msec) {
        open(msec);
    }

    public void pause() {
        if (state != STATE_STARTED) return;
        player.pause();
        position = player.getCurrentPosition();
        setState(STATE_PAUSED, OnPlayerEventListener.PLAYER_EVENT_ON_STATE_CHANGED);
    }

    public void resume() {
        if (state != STATE_PAUSED) return;
        player.start();
        setState(STATE_STARTED, OnPlayerEventListener.PLAYER_EVENT_ON_STATE_CHANGED);
    }

    public void stop() {
        releasePlayer();
        setState(STATE_STOPPED, OnPlayerEventListener.PLAYER_EVENT_ON_STATE_CHANGED);
    }

    public void stopPlayback() {
        releasePlayer();
        setState(STATE_END, OnPlayerEventListener.PLAYER_EVENT_ON_STATE_CHANGED);
    }

    public boolean isInPlaybackState() {
        return state == STATE_PREPARED || state == STATE_STARTED || state == STATE_PAUSED;
    }

    /** A new MediaPlayer for the data source, prepared asynchronously, started at msec. */
    private void open(int msec) {
        if (dataSource == null) return;
        releasePlayer();
        position = msec;
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            player.setDataSource(dataSource.getData());
            if (holder != null) player.setDisplay(holder);
            setState(STATE_INITIALIZED, OnPlayerEventListener.PLAYER_EVENT_ON_STATE_CHANGED);
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
    }

    private void releasePlayer() {
        if (player == null) return;
        if (isInPlaybackState()) position = player.getCurrentPosition();
        player.release();
        player = null;
    }

    private void setState(int newState, int eventCode) {
        state = newState;
        Bundle bundle = new Bundle();
        bundle.putInt("state", newState);
        dispatch(eventCode, bundle);
    }

    private void dispatch(int eventCode, Bundle bundle) {
        if (eventListener != null) eventListener.onPlayerEvent(eventCode, bundle);
        if (receiverGroup != null) {
            for (IReceiver r : receiverGroup.getReceivers()) r.onPlayerEvent(eventCode, bundle);
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        setState(STATE_PREPARED, OnPlayerEventListener.PLAYER_EVENT_ON_STATE_CHANGED);
        if (position > 0) mp.seekTo(position);
        mp.start();
        setState(STATE_STARTED, OnPlayerEventListener.PLAYER_EVENT_ON_STATE_CHANGED);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        setState(STATE_PLAYBACK_COMPLETE, OnPlayerEventListener.PLAYER_EVENT_ON_PLAY_COMPLETE);
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        state = STATE_ERROR;
        releasePlayer();
        Bundle bundle = new Bundle();
        bundle.putInt("state", STATE_ERROR);
        bundle.putInt("what", what);
        bundle.putInt("extra", extra);
        dispatch(OnPlayerEventListener.PLAYER_EVENT_ON_ERROR, bundle);
        return true;
    }

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        holder = surfaceHolder;
        if (player != null) player.setDisplay(holder);
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        holder = null;
        if (player != null) player.setDisplay(null);
    }
}
