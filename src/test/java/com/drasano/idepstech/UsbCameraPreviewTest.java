/*
 * Drives PreviewActivity end to end under Robolectric. Each test plugs in a USB camera, runs the
 * real main looper until frames arrive, and then checks one of four things: preview state, photo
 * files on disk, the recording timer and saved video, or the USB size chosen in settings. setUp
 * builds the screen and keeps the NoConnectDialog it raises at start, and later checks watch that
 * dialog hide and reappear. State outside the activity persists between tests: GlobalState's
 * configs and the FileManager singleton's lists. So the tests compare against counts read before
 * acting, and they restore globals in finally blocks.
 */
package com.drasano.idepstech;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.drasano.idepstech.bean.BaseFile;
import com.drasano.idepstech.utils.FileManager;
import com.drasano.idepstech.view.Android10NotSupportDialog;
import com.drasano.idepstech.view.NoConnectDialog;
import com.torrelin.baselib.config.GlobalState;
import com.torrelin.baselib.config.WifiDeviceConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.Callable;

/**
 * The preview screen with the stand-in USB camera (preview, photo, record, USB sizes): the
 * camera is plugged in the way Android reports it (the device list plus USB_DEVICE_ATTACHED, with
 * the permission the system grants through the app's device filter).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land")
public class UsbCameraPreviewTest {

    private Application app;
    /**
     * The controller is kept rather than only the activity, so tests can pause, stop and restart
     * the screen and tearDown can destroy it.
     */
    private ActivityController<PreviewActivity> preview;
    private PreviewActivity activity;
    private UsbDevice camera;
    /**
     * Grabbed once, so later checks see this same instance hide on attach and show again on
     * detach.
     */
    private Dialog noConnect;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        preview = Robolectric.buildActivity(PreviewActivity.class).setup();
        activity = preview.get();
        // Read right after setup, before any camera is attached, so this is the dialog the screen
        // raised with nothing plugged in.
        noConnect = ShadowDialog.getLatestDialog();
    }

    @After
    public void tearDown() {
        // Walking the screen through pause, stop and destroy runs its teardown callbacks, so the
        // next test starts from a new instance.
        preview.pause().stop().destroy();
    }

    @Test
    public void usbCameraConnectsPreviewsAndDetaches() throws Exception {
        assertTrue(noConnect instanceof NoConnectDialog);
        assertTrue(noConnect.isShowing());

        attachCamera();
        final View loading = activity.findViewById(R.id.img_loading);
        // The spinner appearing is the first visible sign that the attach broadcast was handled.
        await(() -> loading.getVisibility() == View.VISIBLE);
        assertFalse(noConnect.isShowing());
        // On Android 10 and newer the app warns that USB cameras may not work.
        assertTrue(ShadowDialog.getLatestDialog() instanceof Android10NotSupportDialog);
        // The first frame takes the spinner away.
        await(() -> loading.getVisibility() == View.GONE);
        // The preview view that draws the USB frames and takes pinches stays shown.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.wifi_camera_view).getVisibility());
        // The sizes come sorted by width then height with no repeats. The current size is
        // 1280x720, not the first entry in the list.
        assertEquals("[320x240, 640x480, 1280x720, 1920x1080]", GlobalState.usbDeviceConfig.getSupportSizes().toString());
        assertEquals("1280x720", GlobalState.usbDeviceConfig.getCurSize().toString());

        // Detach mirrors attach: the device leaves the manager's list first, then the broadcast
        // carries it as EXTRA_DEVICE.
        shadowOf((UsbManager) app.getSystemService(Context.USB_SERVICE)).removeUsbDevice(camera);
        app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, camera));
        // The no-connection dialog coming back is how the test knows the detach was processed.
        await(() -> noConnect.isShowing());
        // Without a camera the photo button does nothing.
        int pictures = FileManager.getInstance().getPictureList().size();
        activity.findViewById(R.id.btn_take_picture).performClick();
        // Runs the posted click work, so any save would already be listed before the count is
        // compared.
        ShadowLooper.idleMainLooper();
        assertEquals(pictures, FileManager.getInstance().getPictureList().size());
    }

    @Test
    public void takePhotoSavesTheCurrentFrameAsJpeg() throws Exception {
        attachCamera();
        // Waiting for the preview ensures a frame has arrived, so the photo has a current frame to
        // save.
        awaitPreview();
        BaseFile photo = takePhoto();

        File file = new File(photo.getFilePath());
        // The photo lands directly in the picture folder, and that folder is MicroScope/Picture.
        assertEquals(new File(FileManager.getInstance().getPictureDir()), file.getParentFile());
        assertTrue(file.getParent().endsWith("/MicroScope/Picture"));
        byte[] jpeg = Files.readAllBytes(file.toPath());
        // FF D8 is the JPEG start-of-image marker, so the file holds encoded JPEG data.
        assertEquals((byte) 0xFF, jpeg[0]);
        assertEquals((byte) 0xD8, jpeg[1]);
        Bitmap picture = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        // The decoded size matches the camera's current 1280x720.
        assertEquals(1280, picture.getWidth());
        assertEquals(720, picture.getHeight());
        // The camera's picture grows brighter from left to right (its moving bar aside).
        assertTrue(brightness(picture, 0, 320) + 40 < brightness(picture, 960, 1280));
    }

    @Test
    public void recordCountsUpRefusesEarlyStopAndSavesVideo() throws Exception {
        attachCamera();
        awaitPreview();
        final TextView time = activity.findViewById(R.id.tv_record_time);
        View record = activity.findViewById(R.id.btn_record);

        // A phone whose encoder takes none of the app's YUV layouts cannot record.
        GlobalState.YUV_FORMAT format = GlobalState.supportFormat;
        // GlobalState is static, so the old value is put back in finally even if an assertion
        // fails; otherwise later tests could not record either.
        GlobalState.supportFormat = null;
        try {
            record.performClick();
            ShadowLooper.idleMainLooper();
            // The toast joins two strings, the failure and its reason, and the timer stays hidden
            // because no recording began.
            assertEquals(activity.getString(R.string.txt_record_video_failed)
                    + activity.getString(R.string.txt_your_phone_not_support), toastText());
            assertEquals(View.INVISIBLE, time.getVisibility());
        } finally {
            GlobalState.supportFormat = format;
        }

        record.performClick();
        // The timer text is zero-padded, so plain string comparison orders it like time:
        // "00:00:01" or later means at least one second has been counted.
        await(() -> time.getText().toString().compareTo("00:00:01") >= 0);
        assertEquals(View.VISIBLE, time.getVisibility());
        // Stopping needs more than 2 s recorded: earlier it is refused, and the warning says so.
        record.performClick();
        // This click comes at about one second, under the two-second limit, so the stop is refused
        // and recording goes on.
        assertEquals("Record more than 2 seconds before stopping", toastText());
        assertTrue(PreviewManager.getInstance().isRecord());

        // Once the timer reads three seconds, the stop click passes the two-second rule.
        await(() -> time.getText().toString().compareTo("00:00:03") >= 0);
        record.performClick();
        final String videoDir = FileManager.getInstance().getVideoDir();
        // The save is waited for rather than assumed: the timer hides, and the first, newest entry
        // in the video list has a path directly under the video folder.
        await(() -> time.getVisibility() == View.INVISIBLE && !FileManager.getInstance().getVideoList().isEmpty()
                && FileManager.getInstance().getVideoList().get(0).getFilePath().startsWith(videoDir + "/"));
        BaseFile video = FileManager.getInstance().getVideoList().get(0);
        assertTrue(video.getFilePath().endsWith(".mp4") && videoDir.endsWith("/MicroScope/Video"));
        // The video keeps the camera's 1280x720 frame size.
        assertEquals(1280, video.getWidth());
        assertEquals(720, video.getHeight());
        // After stopping, the timer text resets to zero.
        assertEquals("00:00:00", time.getText().toString());

        // Its thumbnail, a frame of the video, is saved and shows in the gallery's video grid.
        assertTrue(video.getThumbPath().contains("/MicroScope/Thumbnail/") && new File(video.getThumbPath()).exists());
        // A fresh gallery screen reads the same FileManager lists, so the new video's thumbnail
        // should fill the first cell of its grid once loaded.
        GalleryActivity gallery = Robolectric.buildActivity(GalleryActivity.class).setup().get();
        RecyclerView videos = gallery.findViewById(R.id.video_list);
        await(() -> videos.getChildCount() > 0
                && ((ImageView) videos.getChildAt(0).findViewById(R.id.img_thumbnail)).getDrawable() != null);
    }

    @Test
    public void usbSizeChosenInSettingsIsKept() throws Exception {
        // A Wi-Fi camera was used earlier in this run: the app keeps its info.
        WifiDeviceConfig earlier = new WifiDeviceConfig();
        // The Wi-Fi list has three sizes and lacks 320x240, so a four-size picker and a pick of
        // 320x240 show that the USB sizes were used instead.
        earlier.wifiSupportResolutionList = Arrays.asList("1920x1080", "1280x720", "640x480");
        earlier.setCurWifiResolution("1280x720");
        // The field is static, so finally resets it to null and later tests see no Wi-Fi camera.
        GlobalState.wifiDeviceConfig = earlier;
        try {
            attachCamera();
            awaitPreview();
            activity.findViewById(R.id.btn_setting).performClick();
            // The click only records the start request; the test takes the intent from the app's
            // shadow and builds Setting1Activity with it by hand.
            Intent intent = shadowOf(app).getNextStartedActivity();
            assertEquals(Setting1Activity.class.getName(), intent.getComponent().getClassName());
            // Pausing and stopping the preview mirrors it going to the background while settings
            // is on top.
            preview.pause().stop();

            ActivityController<Setting1Activity> settings = Robolectric.buildActivity(Setting1Activity.class, intent).setup();
            TextView resolution = settings.get().findViewById(R.id.tv_resolution);
            // Settings first shows the USB camera's current size.
            assertEquals("1280x720", resolution.getText().toString());
            resolution.performClick();
            Dialog picker = ShadowDialog.getLatestDialog();
            ViewGroup rows = (ViewGroup) ((ViewGroup) picker.findViewById(R.id.selector)).getChildAt(0);
            // A blank row at each end, then the camera's sizes.
            assertEquals(6, rows.getChildCount());
            assertEquals("1920x1080", ((TextView) rows.getChildAt(4)).getText().toString());
            // Clicking row 1 picks 320x240; dismissing and then running the looper lets the choice
            // reach both the text view and GlobalState.
            rows.getChildAt(1).performClick();
            picker.dismiss();
            ShadowLooper.idleMainLooper();
            assertEquals("320x240", resolution.getText().toString());
            assertEquals("320x240", GlobalState.usbDeviceConfig.getCurSize().toString());
            // The back button finishes settings, and its controller is then walked to destroy.
            settings.get().findViewById(R.id.btn_return).performClick();
            assertTrue(settings.get().isFinishing());
            settings.pause().stop().destroy();

            // Back on the preview, the camera sends the chosen size.
            // Back on the preview, the spinner shows until the camera's frames flow again.
            preview.restart().start().resume();
            final View loading = activity.findViewById(R.id.img_loading);
            await(() -> loading.getVisibility() == View.VISIBLE);
            await(() -> loading.getVisibility() == View.GONE);
            // The photo decodes at 320x240, so the frames now come at the size chosen in settings
            // rather than the earlier 1280x720.
            BaseFile photo = takePhoto();
            byte[] jpeg = Files.readAllBytes(new File(photo.getFilePath()).toPath());
            Bitmap picture = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
            assertEquals(320, picture.getWidth());
            assertEquals(240, picture.getHeight());
        } finally {
            GlobalState.wifiDeviceConfig = null;
        }
    }

    /** Plugs in the camera, with the permission the system grants to the app's device filter. */
    private void attachCamera() {
        // The serial reader answers with the same serial that was passed to the builder, so either
        // way of asking gives SN1.
        camera = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x1234, 0x5678, 239, 2, 1, "Maker", "USB Camera", "1.0",
                new UsbConfiguration[0], "SN1", false, false, false, false, false).build(new IUsbSerialReader.Stub() {
            @Override
            public String getSerial(String packageName) {
                return "SN1";
            }
        });
        // Passing true grants permission for this device, so the app can open it without asking.
        shadowOf((UsbManager) app.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(camera, true);
        // The broadcast goes out after the device is listed, so a receiver that queries UsbManager
        // finds it there.
        app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, camera));
    }

    private void awaitPreview() throws Exception {
        final View loading = activity.findViewById(R.id.img_loading);
        // Three things must all hold: the USB config exists, the spinner has gone after the first
        // frame, and the no-connection dialog is hidden.
        await(() -> GlobalState.usbDeviceConfig != null && loading.getVisibility() == View.GONE
                && !noConnect.isShowing());
    }

    private BaseFile takePhoto() throws Exception {
        final String dir = FileManager.getInstance().getPictureDir();
        // The count is taken before clicking, so the wait spots the new file whatever earlier
        // tests saved.
        final int count = FileManager.getInstance().getPictureList().size();
        activity.findViewById(R.id.btn_take_picture).performClick();
        await(() -> FileManager.getInstance().getPictureList().size() > count);
        // New pictures go to index 0, newest first.
        BaseFile photo = FileManager.getInstance().getPictureList().get(0);
        assertTrue(photo.getFilePath().startsWith(dir + "/") && photo.getFilePath().endsWith(".jpg"));
        return photo;
    }

    /** Runs the main looper one task at a time until the condition holds (at most 10 s). */
    private static void await(Callable<Boolean> condition) throws Exception {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // The deadline is wall-clock time. If the looper is idle, the loop sleeps 20 ms so work on
        // other threads can post; otherwise it runs exactly one task and checks the condition
        // again.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            if (looper.isIdle()) {
                Thread.sleep(20);
            } else {
                looper.runOneTask();
            }
        }
    }

    private static String toastText() {
        // Reads the text from the toast's standard message view.
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(android.R.id.message)).getText().toString();
    }

    /**
     * Returns the average gray level, (r+g+b)/3, over a vertical strip, sampling every 8th pixel
     * in both directions. For 0..320 on 720 rows that is 40 × 90 = 3600 samples, at most 3600 ×
     * 255 in the int sum. The photo test needs the right strip to beat the left by more than 40.
     */
    private static int brightness(Bitmap bitmap, int fromX, int toX) {
        int sum = 0, n = 0;
        for (int x = fromX; x < toX; x += 8) {
            for (int y = 0; y < bitmap.getHeight(); y += 8, n++) {
                int c = bitmap.getPixel(x, y);
                sum += (Color.red(c) + Color.green(c) + Color.blue(c)) / 3;
            }
        }
        return sum / n;
    }
}
