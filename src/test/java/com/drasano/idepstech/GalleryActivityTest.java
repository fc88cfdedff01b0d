/*
 * Drives GalleryActivity, MediaGalleryActivity and ListActivity over real files written to
 * FileManager's picture and video folders and found by the app's own scan. Each test writes files
 * with media, waits for MainActivity's scan with scan, builds the screen, and advances the main
 * looper with idle after clicks that load lists or delete. next pops started intents one by one,
 * so they must be consumed in order.
 */
package com.drasano.idepstech;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.drasano.idepstech.bean.BaseFile;
import com.drasano.idepstech.utils.FileManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

/** GalleryActivity and MediaGalleryActivity / ListActivity, over media the app scanned. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land")
public class GalleryActivityTest {

    @Before
    public void freshMediaFolders() {
        // FileManager is a process singleton holding the previous test's storage folder.
        ReflectionHelpers.setStaticField(FileManager.class, "instance", null);
        // Recreating the singleton first makes the folders resolve for this test's storage, and
        // both must exist before media writes into them.
        new File(FileManager.getInstance().getPictureDir()).mkdirs();
        new File(FileManager.getInstance().getVideoDir()).mkdirs();
    }

    @Test
    public void galleryTabsSelectShareDeleteAndOpenViewers() throws Exception {
        File video = media("v0.mp4", 0);
        media("p0.jpg", 0);
        File newest = media("p1.jpg", 1);
        // Waits until the scan lists two pictures and one video.
        scan(2, 1);
        GalleryActivity gallery = Robolectric.buildActivity(GalleryActivity.class).setup().get();
        idle();
        RecyclerView videos = gallery.findViewById(R.id.video_list);
        assertEquals(View.GONE, gallery.findViewById(R.id.img_none_media).getVisibility());
        // Five columns are expected under the class's 800dp-wide landscape configuration.
        assertEquals(5, ((GridLayoutManager) videos.getLayoutManager()).getSpanCount());
        // The 5000 ms duration registered in media is shown as minutes and seconds.
        assertEquals("00:05", ((TextView) videos.getChildAt(0).findViewById(R.id.tv_info)).getText().toString());
        videos.getChildAt(0).performClick();
        Intent play = next(VideoPlayerLandActivity.class);
        // The player gets the clicked video as a serializable BaseFile under the file extra.
        assertEquals(video.getPath(), ((BaseFile) play.getSerializableExtra("file")).getFilePath());

        gallery.findViewById(R.id.tv_indicator_photos).performClick();
        idle();
        RecyclerView photos = gallery.findViewById(R.id.photo_list);
        assertEquals(View.GONE, videos.getVisibility());
        assertEquals(2, photos.getChildCount());
        gallery.findViewById(R.id.btn_select).performClick();
        assertEquals(View.VISIBLE, gallery.findViewById(R.id.layout_bottom).getVisibility());
        // Pictures are ordered newest first, so child 0 is p1, which media stamped one minute
        // later.
        photos.getChildAt(0).performClick(); // newest first
        gallery.findViewById(R.id.btn_share).performClick();
        // Sharing goes through a chooser, so the real send intent is its EXTRA_INTENT; with one
        // picture selected it is still ACTION_SEND_MULTIPLE with a one-item list.
        Intent send = next(null).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        assertEquals("image/*", send.getType());
        ArrayList<Uri> uris = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(1, uris.size());
        // The Uri may be in content or file form, so only the end of its path is compared.
        assertTrue(uris.get(0).getPath().endsWith("/MicroScope/Picture/p1.jpg"));

        gallery.findViewById(R.id.btn_delete).performClick();
        // btn_right confirms the delete; the next test shows btn_left cancelling it and keeping
        // the file.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_right).performClick();
        idle();
        assertFalse(newest.exists());
        assertEquals(1, photos.getChildCount());
        // A finished delete also leaves selection mode and hides the bottom bar.
        assertEquals(View.GONE, gallery.findViewById(R.id.layout_bottom).getVisibility());
        photos.getChildAt(0).performClick();
        // The remaining picture is now at position 0 and opens the portrait PhotoViewerActivity.
        assertEquals(0, next(PhotoViewerActivity.class).getIntExtra("position", -1));
    }

    @Test
    public void emptyTabAndRefreshAfterThePlayerDeletes() throws Exception {
        File video = media("v0.mp4", 0);
        scan(0, 1);
        GalleryActivity gallery = Robolectric.buildActivity(GalleryActivity.class).setup().get();
        idle();
        gallery.findViewById(R.id.tv_indicator_photos).performClick();
        assertEquals(View.VISIBLE, gallery.findViewById(R.id.img_none_media).getVisibility());
        // On an empty tab the select button is INVISIBLE, and clicking it does not bring up the
        // bottom bar.
        assertEquals(View.INVISIBLE, gallery.findViewById(R.id.btn_select).getVisibility());
        gallery.findViewById(R.id.btn_select).performClick();
        assertEquals(View.GONE, gallery.findViewById(R.id.layout_bottom).getVisibility());
        gallery.findViewById(R.id.tv_indicator_videos).performClick();
        assertEquals(View.GONE, gallery.findViewById(R.id.img_none_media).getVisibility());

        RecyclerView videos = gallery.findViewById(R.id.video_list);
        videos.getChildAt(0).performClick();
        Intent play = next(VideoPlayerLandActivity.class);
        Activity player = Robolectric.buildActivity(VideoPlayerLandActivity.class, play).setup().get();
        player.findViewById(R.id.btn_delete).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_left).performClick();
        assertTrue(video.exists());
        player.findViewById(R.id.btn_delete).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_right).performClick();
        assertFalse(video.exists());
        assertTrue(player.isFinishing());
        // Robolectric does not deliver results by itself, so the player's RESULT_CANCELED is
        // handed over here; the gallery must reload even on a cancel.
        shadowOf(gallery).receiveResult(play, Activity.RESULT_CANCELED, null);
        idle();
        assertEquals(0, videos.getChildCount());
        // With the only video gone the list is empty and the no-media image shows.
        assertEquals(View.VISIBLE, gallery.findViewById(R.id.img_none_media).getVisibility());
    }

    @Test
    public void mediaGalleryListsSelectDeleteAndOpenViewers() throws Exception {
        File video = media("v0.mp4", 0);
        media("p0.jpg", 0);
        File newest = media("p1.jpg", 1);
        scan(2, 1);
        Activity chooser = Robolectric.buildActivity(MediaGalleryActivity.class).setup().get();
        chooser.findViewById(R.id.btn_media_picture).performClick();
        // The chooser only starts ListActivity; the list is built from that started intent so it
        // carries the chooser's extras.
        Activity list = Robolectric.buildActivity(ListActivity.class, next(ListActivity.class)).setup().get();
        idle();
        RecyclerView grid = list.findViewById(R.id.list);
        assertEquals(2, grid.getChildCount());
        grid.getChildAt(1).performClick();
        // In this list a picture opens PhotoViewerLandscapeActivity at the clicked position 1.
        assertEquals(1, next(PhotoViewerLandscapeActivity.class).getIntExtra("position", -1));
        list.findViewById(R.id.btn_select).performClick();
        grid.getChildAt(0).performClick();
        // Here btn_detail deletes the selection at once, with no confirm dialog, as the checks
        // below show.
        list.findViewById(R.id.btn_detail).performClick();
        idle();
        assertFalse(newest.exists());
        assertEquals(1, grid.getChildCount());
        // The delete also shrinks FileManager's shared picture list, not only the grid.
        assertEquals(1, FileManager.getInstance().getPictureList().size());

        chooser.findViewById(R.id.btn_media_video).performClick();
        list = Robolectric.buildActivity(ListActivity.class, next(ListActivity.class)).setup().get();
        idle();
        ((RecyclerView) list.findViewById(R.id.list)).getChildAt(0).performClick();
        Intent play = next(VideoPlayerLandActivity.class);
        assertEquals(video.getPath(), ((BaseFile) play.getSerializableExtra("file")).getFilePath());
    }

    @Test
    public void aRecycledVideoCellDropsTheLastItemsThumbnail() throws Exception {
        media("v0.mp4", 0);
        media("v1.mp4", 1);
        // Thumbnails sit in a sibling folder of Picture named Thumbnail, found by replacing that
        // word in the path.
        File thumbs = new File(FileManager.getInstance().getPictureDir().replace("Picture", "Thumbnail"));
        thumbs.mkdirs();
        // media always writes JPEGs into the picture folder, so the file is moved into Thumbnail
        // under the video's base name.
        media("v1.jpg", 0).renameTo(new File(thumbs, "v1.jpg")); // only v1 has a thumbnail
        scan(0, 2);
        // With MediaGalleryToList set to 1 the list shows videos straight away, without the
        // chooser.
        Activity list = Robolectric.buildActivity(ListActivity.class, new Intent().putExtra("MediaGalleryToList", 1)).setup().get();
        RecyclerView grid = list.findViewById(R.id.list);
        ImageView image = grid.getChildAt(0).findViewById(R.id.img_thumbnail);
        // Thumbnails load off the main thread, so this polls up to 250 times at 20 ms, about 5 s,
        // idling the looper so the result can be set.
        for (int i = 0; i < 250 && image.getDrawable() == null; i++) {
            Thread.sleep(20);
            idle();
        }
        assertNotNull(image.getDrawable());
        // The cell is recycled for v0, as scrolling does.
        ((RecyclerView.Adapter) grid.getAdapter()).bindViewHolder(grid.getChildViewHolder(grid.getChildAt(0)), 1);
        idle();
        // Rebinding to v0, which has no thumbnail, must clear the image instead of leaving v1's
        // showing.
        assertNull(image.getDrawable());
    }

    /** A JPEG picture, or a video file whose metadata (5 s, 640x480) the phone would read. */
    static File media(String name, int minute) throws Exception {
        boolean isVideo = name.endsWith(".mp4");
        File file = new File(isVideo ? FileManager.getInstance().getVideoDir() : FileManager.getInstance().getPictureDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            if (isVideo) {
                // 250000 zero bytes give the video a nonzero size; its content is never decoded,
                // since duration and size come from the shadows below.
                out.write(new byte[250000]);
            } else {
                // A width of 60 + minute makes each picture's bitmap a different size.
                Bitmap.createBitmap(60 + minute, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
        }
        // The modification time is a fixed base plus minute minutes, so a higher minute makes the
        // newer file in the app's newest-first order.
        file.setLastModified(1700000000000L + minute * 60000L);
        String path = file.getAbsolutePath();
        if (isVideo) {
            ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, "5000");
            ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "640");
            ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "480");
            // Registers the same 5000 ms with ShadowMediaPlayer so the player screen can prepare
            // this path.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(5000, 0));
        }
        return file;
    }

    /** The app's own scan: MainActivity with storage granted runs FileManager.init. */
    static void scan(int pictures, int videos) throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Building MainActivity starts the scan, which fills FileManager's lists off the test
        // thread.
        Robolectric.buildActivity(MainActivity.class).setup();
        FileManager files = FileManager.getInstance();
        // Polls for up to 5 s until both lists reach the expected sizes; the exact asserts after
        // it also catch extra files.
        for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end
                && (files.getPictureList().size() < pictures || files.getVideoList().size() < videos); ) {
            Thread.sleep(20);
        }
        assertEquals(pictures, files.getPictureList().size());
        assertEquals(videos, files.getVideoList().size());
    }

    static void idle() {
        // Runs main-looper tasks due within the next 100 ms.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
    }

    /** The next screen the app started; its class is checked when given. */
    static Intent next(Class<?> screen) {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (screen != null) {
            // When nothing was started, intent is null and this throws a NullPointerException
            // rather than an assertion failure.
            assertEquals(screen.getName(), intent.getComponent().getClassName());
        }
        return intent;
    }
}
