/*
 * Tests FileManager on Robolectric storage. Before each test the singleton is reset so its paths
 * are fresh, and the picture and video folders are created. Files are made empty with chosen
 * modified times, and video metadata is registered with ShadowMediaMetadataRetriever. The tests
 * cover scanning, adding and deleting, the free-space thresholds for recording and photos, and the
 * saved header image.
 */
package com.drasano.idepstech.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.os.Environment;

import com.drasano.idepstech.bean.BaseFile;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** FileManager's scan, add, delete, free-space and header-image rules. */
@RunWith(RobolectricTestRunner.class)
public class FileManagerTest {

    private FileManager files;
    private File pictures, videos;

    @Before
    public void newStorage() {
        // The singleton keeps the storage path of the first test that used it.
        ReflectionHelpers.setStaticField(FileManager.class, "instance", null);
        files = FileManager.getInstance();
        pictures = new File(files.getPictureDir());
        videos = new File(files.getVideoDir());
        pictures.mkdirs();
        // The folders are created because the tests write files straight into them.
        videos.mkdirs();
    }

    @Test
    public void scanListsOnlyJpgAndMp4NewestFirstAndDeletesUnreadableVideos() throws Exception {
        // Times are given in seconds; file() turns them into milliseconds.
        file(pictures, "old.jpg", 1000);
        file(pictures, "new.JPG", 2000);
        // shot.png is the newest picture but is not listed, so only .jpg counts, in either case.
        file(pictures, "shot.png", 3000);
        file(videos, "old.mp4", 1000);
        video("old.mp4", "1500", "640", "480");
        file(videos, "new.MP4", 2000);
        video("new.MP4", "2500", "1280", "720");
        // broken.mp4 has no metadata and nosize.mp4 has a duration but no width or height; the
        // scan deletes both, while clip.avi is skipped and left on disk.
        File broken = file(videos, "broken.mp4", 3000);
        File noSize = file(videos, "nosize.mp4", 3000);
        ShadowMediaMetadataRetriever.addMetadata(noSize.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "900");
        File avi = file(videos, "clip.avi", 3000);

        files.scanPictures();
        files.scanVideos();
        // Names are listed without extensions and ordered by modified time, newest first.
        assertEquals("[new, old]", names(files.getPictureList()));
        assertEquals("[new, old]", names(files.getVideoList()));
        BaseFile newest = files.getVideoList().get(0);
        // The width and height come from the registered metadata.
        assertEquals(1280, newest.getWidth());
        assertEquals(720, newest.getHeight());
        assertFalse(broken.exists());
        assertFalse(noSize.exists());
        assertTrue(avi.exists());
    }

    @Test
    public void addPutsNewMediaFirstAndDeleteRemovesFileAndThumbnail() throws Exception {
        files.addPicture(file(pictures, "a.jpg", 1000).getPath());
        // b.jpg is older than a.jpg, yet it ends up first, so adding puts each file at the head
        // whatever its date. c.png and the missing gone.jpg are not added.
        files.addPicture(file(pictures, "b.jpg", 500).getPath());
        files.addPicture(file(pictures, "c.png", 2000).getPath());
        files.addPicture(new File(pictures, "gone.jpg").getPath());
        assertEquals("[b, a]", names(files.getPictureList()));

        Context context = RuntimeEnvironment.getApplication();
        File good = file(videos, "good.mp4", 1000);
        video("good.mp4", "2000", "640", "480");
        File bad = file(videos, "bad.mp4", 1000);
        // Only the video with readable metadata is listed, and bad.mp4 is removed from disk.
        files.saveVideoToGallery(context, good.getPath());
        files.saveVideoToGallery(context, bad.getPath());
        assertEquals("[good]", names(files.getVideoList()));
        assertFalse(bad.exists());

        BaseFile picture = files.getPictureList().get(0);
        // A separate file set as the thumbnail shows that deleting a picture removes its thumbnail
        // too.
        File thumb = file(pictures, "thumb.dat", 0);
        picture.setThumbPath(thumb.getPath());
        assertTrue(files.deleteFile(picture));
        assertFalse(new File(picture.getFilePath()).exists());
        assertFalse(thumb.exists());
        // Deleting the same file a second time still reports true.
        assertTrue(files.deleteFile(picture));  // already gone
    }

    @Test
    public void freeSpaceNeeds100MbToRecordAnd10MbToShoot() {
        Context context = RuntimeEnvironment.getApplication();
        String storage = Environment.getExternalStorageDirectory().toString();
        // One MB here is 1,000,000 bytes: 1000000 / 4096 = 244, plus one gives 245 blocks,
        // slightly over 1 MB. So 99 × 245 × 4096 = 99,348,480 bytes is just under the recording
        // limit.
        int mb = 1000 * 1000 / 4096 + 1;  // 4096-byte blocks
        ShadowStatFs.registerStats(storage, 100000, 100000, 200 * mb);
        assertTrue(files.isMemoryEnoughToRecording(context));
        // 99 MB fails the 100 MB recording rule but passes the 10 MB photo rule, and 9 MB then
        // fails the photo rule.
        ShadowStatFs.registerStats(storage, 100000, 100000, 99 * mb);
        assertFalse(files.isMemoryEnoughToRecording(context));
        assertTrue(files.isMemoryEnoughToTakePicture(context));
        ShadowStatFs.registerStats(storage, 100000, 100000, 9 * mb);
        assertFalse(files.isMemoryEnoughToTakePicture(context));
    }

    @Test
    public void headerImageIsSavedReplacedReadAndCleared() {
        assertNull(files.getHeaderBitmap());
        String path = files.saveHeaderBitmap(Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888));
        // Saving again returns the same path, and the second image replaces the first.
        assertEquals(path, files.saveHeaderBitmap(Bitmap.createBitmap(20, 10, Bitmap.Config.ARGB_8888)));
        assertTrue(path.endsWith("MicroScope/Header/Header.jpg"));
        Bitmap header = files.getHeaderBitmap();
        assertEquals(20, header.getWidth());
        assertEquals(10, header.getHeight());
        // Once cleared, no header image can be read back.
        files.clearHeadImage();
        assertNull(files.getHeaderBitmap());
    }

    /**
     * Creates an empty file whose modified time is set from seconds.
     */
    private static File file(File dir, String name, long modified) throws Exception {
        File f = new File(dir, name);
        f.createNewFile();
        f.setLastModified(modified * 1000);
        return f;
    }

    /**
     * Registers the duration, width and height strings that the retriever will report for this
     * video path.
     */
    private void video(String name, String duration, String width, String height) {
        String path = new File(videos, name).getPath();
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, duration);
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, width);
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, height);
    }

    /**
     * Joins the file names into list form, so expected orders can be written as one string.
     */
    private static String names(List<BaseFile> list) {
        List<String> names = new ArrayList<>();
        for (BaseFile f : list) {
            names.add(f.getFileName());
        }
        return names.toString();
    }
}
