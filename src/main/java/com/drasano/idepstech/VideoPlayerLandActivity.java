/*
 * Plays one recorded video, the BaseFile passed under the intent extra "file", in a BaseVideoView
 * with a top bar for return, info, share and delete. updateVideo resizes the video and the top bar
 * whenever the orientation changes, and isLandscape is passed to the controller receivers through
 * the group value. Playback starts lazily: onResume calls initPlay, which sets the data source
 * only once. onPause and onResume pause, stop, resume or replay the player, and userPause keeps a
 * pause the user chose across leaving and returning.
 */
package com.drasano.idepstech;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.torrelin.baselib.share2.FileUtil;
import com.torrelin.baselib.share2.Share2;
import com.torrelin.baselib.utils.DDLog;
import com.kk.taurus.exoplayer.PUtil;
import com.kk.taurus.exoplayer.ReceiverGroupManager;
import com.kk.taurus.exoplayer.cover.ControllerCover;
import com.kk.taurus.playerbase.assist.OnVideoViewEventHandler;
import com.kk.taurus.playerbase.entity.DataSource;
import com.kk.taurus.playerbase.event.OnPlayerEventListener;
import com.kk.taurus.playerbase.receiver.ReceiverGroup;
import com.kk.taurus.playerbase.widget.BaseVideoView;
import com.drasano.idepstech.bean.BaseFile;
import com.drasano.idepstech.utils.FileManager;
import com.drasano.idepstech.view.CommonDialog;
import com.drasano.idepstech.view.MediaInfoDialog;

import java.io.File;

public class VideoPlayerLandActivity extends BaseActivity implements OnPlayerEventListener, View.OnClickListener {

    /**
     * Receivers come from ReceiverGroupManager; this activity writes the group values
     * "controller_top_enable" and "isLandscape".
     */
    private ReceiverGroup mReceiverGroup;
    private BaseVideoView mVideoView;
    /**
     * Set by initPlay so that the data source is set and started only once per activity.
     */
    private boolean hasStart;
    /**
     * Follows the current orientation; it is set in onCreate and onConfigurationChanged, and the
     * tap listener and event handler read it.
     */
    private boolean isLandscape;
    /**
     * dip2px of 0 makes this 0, so in portrait the video width equals the screen width.
     */
    private int margin;
    private BaseFile videoFile;
    private ConstraintLayout layoutTop;
    /**
     * Set by CODE_REQUEST_PAUSE and cleared by CODE_REQUEST_RESUME; onResume reads it.
     */
    private boolean userPause;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_base_video_view);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // The activity must be started with a BaseFile under "file", because getFilePath and
        // getCreateTimeFormatStr are called on it with no null check.
        videoFile = (BaseFile) getIntent().getSerializableExtra("file");
        layoutTop = findViewById(R.id.layout_main_top);
        mVideoView = findViewById(R.id.baseVideoView);
        margin = PUtil.dip2px(this, 0);
        // mVideoView and layoutTop must be looked up first, since updateVideo changes their layout
        // params.
        isLandscape = isLandscape();
        updateVideo(isLandscape);
        mReceiverGroup = ReceiverGroupManager.get().getReceiverGroup(this);
        // Receivers read this group value to decide whether the controller's top area is enabled.
        mReceiverGroup.getGroupValue().putBoolean("controller_top_enable", true);
        mVideoView.setReceiverGroup(mReceiverGroup);

        mVideoView.setEventHandler(onVideoViewEventHandler);
        mVideoView.setOnPlayerEventListener(this);
        ((ControllerCover) mReceiverGroup.getReceiver("controller_cover")).setOnVideoViewTapListener(new ControllerCover.onVideoViewTapListener() {
            @Override
            public void onVideoViewTap(boolean isShowing) {
                // In landscape the top bar shows and hides with the controller; in portrait a tap
                // leaves it as it is.
                if (isLandscape) {
                    layoutTop.setVisibility(isShowing ? View.VISIBLE : View.GONE);
                }
                // Once playback is complete, a tap always leaves the top bar visible so its
                // buttons stay reachable.
                if (mVideoView.getState() == BaseVideoView.STATE_PLAYBACK_COMPLETE) {
                    layoutTop.setVisibility(View.VISIBLE);
                }
            }
        });
        findViewById(R.id.btn_return).setOnClickListener(this);
        ((TextView) findViewById(R.id.tv_title)).setText("" + videoFile.getCreateTimeFormatStr());
        findViewById(R.id.btn_video_info).setOnClickListener(this);
        findViewById(R.id.btn_share).setOnClickListener(this);
        findViewById(R.id.btn_delete).setOnClickListener(this);
    }

    private boolean isLandscape() {
        return getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    /**
     * Runs on every onResume, but only the first call builds a DataSource from the file path with
     * a fixed title and starts playback.
     */
    private void initPlay() {
        if (!hasStart) {
            DataSource dataSource = new DataSource(videoFile.getFilePath());
            dataSource.setTitle("title");
            mVideoView.setDataSource(dataSource);
            mVideoView.start();
            hasStart = true;
        }
    }

    private OnVideoViewEventHandler onVideoViewEventHandler = new OnVideoViewEventHandler() {

        @Override
        public void onAssistHandle(BaseVideoView baseVideoView, int eventCode, Bundle bundle) {
            super.onAssistHandle(baseVideoView, eventCode, bundle);
            switch (eventCode) {
                // a player error is shown: stop
                case ControllerCover.REQUEST_ERROR_SHOW:
                    // The player is stopped while the error cover is shown; a later onResume
                    // replays it from 0.
                    mVideoView.stop();
                    break;
                // toggle screen request
                case ControllerCover.REQUEST_TOGGLE_SCREEN:
                    // Only the requested orientation changes here; isLandscape itself is updated
                    // in onConfigurationChanged.
                    setRequestedOrientation(isLandscape ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    break;
                // back request
                case ControllerCover.REQUEST_BACK:
                    // Back in landscape rotates to portrait first; only a back in portrait closes
                    // the activity.
                    if (isLandscape) {
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    } else {
                        finish();
                    }
                    break;
                // pause requested by the user
                case CODE_REQUEST_PAUSE:
                    userPause = true;
                    break;
                // resume requested by the user
                case CODE_REQUEST_RESUME:
                    userPause = false;
                    break;
            }
        }

        @Override
        public void requestRetry(BaseVideoView baseVideoView, Bundle bundle) {
            // A retry runs only while this activity is the top activity; otherwise the request is
            // dropped.
            if (PUtil.isTopActivity(VideoPlayerLandActivity.this)) {
                super.requestRetry(baseVideoView, bundle);
            }
        }
    };

    @Override
    public void onPlayerEvent(int eventCode, Bundle bundle) {
        // On completion the top bar is shown so that return, share and delete stay available.
        if (eventCode == OnPlayerEventListener.PLAYER_EVENT_ON_PLAY_COMPLETE) {
            layoutTop.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Landscape fills the parent and lets the top bar wrap its content; portrait uses the screen
     * width minus both margins, a 4:3 height and an 80dp top bar.
     */
    private void updateVideo(boolean isLandscape) {
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mVideoView.getLayoutParams();
        RelativeLayout.LayoutParams layoutParamsTop = (RelativeLayout.LayoutParams) layoutTop.getLayoutParams();
        if (isLandscape) {
            layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
            layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
            layoutParams.setMargins(0, 0, 0, 0);
            layoutParamsTop.width = ViewGroup.LayoutParams.MATCH_PARENT;
            layoutParamsTop.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            DDLog.e("setlayouttop");
        } else {
            layoutParams.width = PUtil.getScreenW(this) - 2 * margin;
            // Integer arithmetic: with a screen width of 1080 and margin 0, the width is 1080 and
            // the height is 1080*3/4 = 810.
            layoutParams.height = layoutParams.width * 3 / 4;
            layoutParams.setMargins(margin, margin, margin, margin);
            layoutParamsTop.width = ViewGroup.LayoutParams.MATCH_PARENT;
            layoutParamsTop.height = PUtil.dip2px(this, 80);
        }
        mVideoView.setLayoutParams(layoutParams);
        layoutTop.setLayoutParams(layoutParamsTop);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            isLandscape = true;
            updateVideo(true);
        } else {
            isLandscape = false;
            updateVideo(false);
        }
        // Passes the new orientation to the receivers after the layout has been resized.
        mReceiverGroup.getGroupValue().putBoolean("isLandscape", isLandscape);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // A completed video is left as it is, so the end state survives going to the background.
        if (mVideoView.getState() == BaseVideoView.STATE_PLAYBACK_COMPLETE) {
            return;
        }

        // An active player is paused so it can be resumed later; any other state is stopped.
        if (mVideoView.isInPlaybackState()) {
            mVideoView.pause();
        } else {
            mVideoView.stop();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (mVideoView.getState() == BaseVideoView.STATE_PLAYBACK_COMPLETE) {
            return;
        }

        if (mVideoView.isInPlaybackState()) {
            // A pause the user made (CODE_REQUEST_PAUSE) survives leaving and returning; only a
            // pause caused by onPause is resumed.
            if (!userPause) {
                mVideoView.resume();
            }
        } else {
            // When the player is not in a playback state, for example after it was stopped,
            // playback restarts from position 0.
            mVideoView.rePlay(0);
        }
        // Called after the resume logic; only the first call sets the source and starts playback.
        initPlay();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The player is released after the activity's own teardown.
        mVideoView.stopPlayback();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_return:
                finish();
                break;
            case R.id.btn_video_info:
                showVideoInfo();
                break;
            case R.id.btn_share:
                // Shares the video file through the system chooser; REQUEST_CODE_SHARE routes the
                // result to onActivityResult.
                new Share2.Builder(this)
                        .setContentType("video/*")
                        .setTitle("SHARE WITH FRIENDS")
                        .setIsSingle(true)
                        .setOnActivityResult(REQUEST_CODE_SHARE)
                        .setShareFileUri(FileUtil.getFileUri(this, "video/*", new File(videoFile.getFilePath())))
                        .build()
                        .shareBySystem();
                break;
            case R.id.btn_delete:
                // Asks for confirmation: the left button only dismisses, and the right button
                // deletes.
                CommonDialog dialog = new CommonDialog(this, getResources().getString(R.string.txt_tips), getResources().getString(R.string.txt_sure_to_delete),
                        getResources().getString(R.string.txt_cancel), getResources().getString(R.string.txt_sure));
                dialog.setOnButtonClickedListener(new CommonDialog.OnButtonClickedListener() {
                    @Override
                    public void onLeftButtonClicked() {
                        dialog.dismiss();
                    }

                    @Override
                    public void onRightButtonClicked() {
                        // Looks for the list entry whose path equals this file's path, deletes the
                        // file, removes that entry and finishes; with no match nothing is deleted
                        // and the activity stays open.
                        for (int i = 0; i < FileManager.getInstance().getVideoList().size(); i++) {
                            if (FileManager.getInstance().getVideoList().get(i).getFilePath().equals(videoFile.getFilePath())) {
                                FileManager.getInstance().deleteFile(videoFile);
                                FileManager.getInstance().getVideoList().remove(i);
                                finish();
                            }
                        }
                    }
                });
                dialog.show();
                break;
            default:
                break;
        }
    }

    /**
     * Ties the share chooser started in onClick to its result in onActivityResult.
     */
    private final int REQUEST_CODE_SHARE = 101;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE_SHARE) {
            // After the share chooser returns in portrait, the activity asks for landscape again.
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            }
        }
    }

    private void showVideoInfo() {
        // Shows the media details of the current videoFile in a dialog.
        MediaInfoDialog mediaInfoDialog = new MediaInfoDialog(this, videoFile);
        mediaInfoDialog.show();
    }

}
