/*
 * Exercises the video player, the two photo viewers and MediaInfoDialog in a landscape 800x480dp
 * configuration. They run against files made by GalleryActivityTest's media helper and checked
 * with its scan helper. Before each test the FileManager singleton is reset and its picture and
 * video folders are created, so the lists come only from that test's files. Player controls are
 * reached by child position in the video view's control layer, dialog text is read through text,
 * and date rebuilds the timestamps the assertions expect for a given minute.
 */
package com.drasano.idepstech;

import static com.drasano.idepstech.GalleryActivityTest.idle;
import static com.drasano.idepstech.GalleryActivityTest.media;
import static com.drasano.idepstech.GalleryActivityTest.next;
import static com.drasano.idepstech.GalleryActivityTest.scan;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.drasano.idepstech.utils.FileManager;
import com.drasano.idepstech.view.MediaInfoDialog;
import com.kk.taurus.playerbase.widget.BaseVideoView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.TimeUnit;

/** The video player, the photo viewers and the media info dialog, over media the app scanned. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land")
public class MediaViewerTest {

    @Before
    public void freshMediaFolders() {
        // The reset makes getPictureDir and getVideoDir resolve against this test's storage.
        ReflectionHelpers.setStaticField(FileManager.class, "instance", null);
        new File(FileManager.getInstance().getPictureDir()).mkdirs();
        new File(FileManager.getInstance().getVideoDir()).mkdirs();
    }

    @Test
    public void playerPlaysPausesWithTheScreenTurnsSharesAndShowsInfo() throws Exception {
        media("v0.mp4", 0);
        scan(0, 1);
        // The scanned entry itself is passed as the "file" extra.
        Intent intent = new Intent().putExtra("file", FileManager.getInstance().getVideoList().get(0));
        ActivityController<VideoPlayerLandActivity> screen = Robolectric.buildActivity(VideoPlayerLandActivity.class, intent).setup();
        Activity player = screen.get();
        BaseVideoView video = player.findViewById(R.id.baseVideoView);
        // Playback starts on resume, and the following lines check that a lifecycle pause and
        // resume stop and restart it.
        assertEquals(BaseVideoView.STATE_STARTED, video.getState());
        screen.pause();
        assertEquals(BaseVideoView.STATE_PAUSED, video.getState());
        screen.resume();
        assertEquals(BaseVideoView.STATE_STARTED, video.getState());
        // Child 1 of the video view is the control layer: its child 0 is back, child 1 is
        // play/pause and child 2 is the full screen toggle.
        ViewGroup controls = (ViewGroup) video.getChildAt(1);
        controls.getChildAt(1).performClick(); // the user's pause outlasts leaving the screen
        screen.pause().resume();
        assertEquals(BaseVideoView.STATE_PAUSED, video.getState());
        // This second click resumes playback so that it can run to completion.
        controls.getChildAt(1).performClick();
        controls.performClick(); // a tap on the video hides the controls and the top bar
        assertEquals(View.GONE, player.findViewById(R.id.layout_main_top).getVisibility());
        // Idling six seconds plays past the 00:05 duration, and on completion the top bar shows
        // again.
        ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);
        assertEquals(BaseVideoView.STATE_PLAYBACK_COMPLETE, video.getState());
        assertEquals(View.VISIBLE, player.findViewById(R.id.layout_main_top).getVisibility());

        player.findViewById(R.id.btn_share).performClick();
        // Sharing starts a chooser, so the SEND intent is read from the started intent's
        // EXTRA_INTENT.
        Intent send = next(null).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("video/*", send.getType());
        assertTrue(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath().endsWith("/MicroScope/Video/v0.mp4"));

        player.findViewById(R.id.btn_video_info).performClick();
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info instanceof MediaInfoDialog);
        assertEquals("Video info", text(info, R.id.tv_info));
        assertEquals("v0", text(info, R.id.tv_name));
        assertEquals(date(0), text(info, R.id.tv_date));
        assertEquals("MicroScope/Video/v0.mp4", text(info, R.id.tv_path));
        // The size is 250000 bytes / 1024 = 244.140625, shown to two decimals.
        assertEquals("244.14KB", text(info, R.id.tv_size));
        assertEquals("640x480", text(info, R.id.tv_resolution));
        assertEquals("00:05", text(info, R.id.tv_duration));
        assertEquals("400kbps", text(info, R.id.tv_bitrate)); // 250000 bytes over 5 s
        info.findViewById(R.id.btn_cancel).performClick();

        controls.getChildAt(2).performClick(); // full screen toggle
        // In landscape the toggle requests portrait, and configurationChange then plays out the
        // rotation.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, player.getRequestedOrientation());
        Configuration portrait = new Configuration(player.getResources().getConfiguration());
        portrait.orientation = Configuration.ORIENTATION_PORTRAIT;
        screen.configurationChange(portrait);
        // In portrait the video is sized at 4:3; for example, a width of 800 gives a height of
        // 600.
        assertEquals(video.getLayoutParams().width * 3 / 4, video.getLayoutParams().height);
        controls.getChildAt(0).performClick(); // back in portrait closes the player
        assertTrue(player.isFinishing());
    }

    @Test
    public void photoViewerOpensAtThePhotoSwipesShowsInfoAndCloses() throws Exception {
        media("p0.jpg", 0);
        media("p1.jpg", 1);
        media("p2.jpg", 2);
        media("v0.mp4", 0);
        scan(3, 1);
        // The picture list is newest first. Position 1 is p1 (minute 1), shown as "2/3", and one
        // swipe reaches p0 (minute 0), shown as "3/3".
        Activity viewer = Robolectric.buildActivity(PhotoViewerActivity.class, new Intent().putExtra("position", 1)).setup().get();
        // The viewer shows its pager in a dialog, so the views are found through the dialog.
        Dialog pager = ShadowDialog.getLatestDialog();
        assertEquals("2/3", text(pager, R.id.tv_image_index));
        assertEquals(date(1), text(pager, R.id.tv_title));
        swipeLeft(pager.findViewById(R.id.vp_images));
        idle();
        assertEquals("3/3", text(pager, R.id.tv_image_index));
        assertEquals(date(0), text(pager, R.id.tv_title));

        pager.findViewById(R.id.btn_detail).performClick();
        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals("Photo info", text(info, R.id.tv_info));
        assertEquals("p0", text(info, R.id.tv_name));
        assertEquals("MicroScope/Picture/p0.jpg", text(info, R.id.tv_path));
        assertEquals("60x40", text(info, R.id.tv_resolution));
        // Photos hide the duration and bit rate rows.
        assertEquals(View.GONE, info.findViewById(R.id.layout_duration).getVisibility());
        assertEquals(View.GONE, info.findViewById(R.id.layout_bit_rate).getVisibility());
        info.findViewById(R.id.btn_cancel).performClick();
        // The scanned entry now points to a missing file.
        new File(FileManager.getInstance().getPictureDir(), "p0.jpg").delete(); // gone since the scan
        ShadowBitmapFactory.setAllowInvalidImageData(false); // so decoding it gives null, as on a phone
        pager.findViewById(R.id.btn_detail).performClick();
        // When the image cannot be decoded, the resolution is shown as an empty string.
        assertEquals("", text(ShadowDialog.getLatestDialog(), R.id.tv_resolution));
        pager.findViewById(R.id.btn_return).performClick();
        // Idling lets the queued finish run before the check.
        idle();
        assertTrue(viewer.isFinishing());
    }

    @Test
    public void landscapeViewerKeepsThePositionInRangeAndClosesOnBackOrWhenEmpty() throws Exception {
        media("p0.jpg", 0);
        media("v0.mp4", 0);
        scan(1, 1);
        // Position 5 is beyond the single picture and is clamped, so "1/1" is shown.
        Activity viewer = Robolectric.buildActivity(PhotoViewerLandscapeActivity.class, new Intent().putExtra("position", 5)).setup().get();
        Dialog pager = ShadowDialog.getLatestDialog();
        assertEquals("1/1", text(pager, R.id.tv_image_index));
        pager.onBackPressed();
        idle();
        assertTrue(viewer.isFinishing());
        // With an empty list the viewer finishes during setup, even with no position extra.
        FileManager.getInstance().getPictureList().clear();
        assertTrue(Robolectric.buildActivity(PhotoViewerLandscapeActivity.class).setup().get().isFinishing());
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private static String date(int minute) {
        // Each minute adds 60000 ms to a fixed base, formatted in the default time zone; the
        // assertions rely on the media helper using the same base.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(1700000000000L + minute * 60000L));
    }

    /** A finger dragged from the right edge to the left across the pager. */
    private static void swipeLeft(View pager) {
        // Every event shares the down time t, so the pager treats them as one gesture; y is the
        // vertical middle so the drag stays horizontal.
        long t = SystemClock.uptimeMillis();
        float y = pager.getHeight() / 2f;
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 700, y, 0));
        // There are ten moves of 60 px, 10 ms apart, from x=700 down to x=100 at t+100, then the
        // finger lifts at t+110. That is 600 px in 110 ms, enough to change the page.
        for (int i = 1; i <= 10; i++) {
            pager.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, 700 - i * 60, y, 0));
        }
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, 100, y, 0));
    }
}
