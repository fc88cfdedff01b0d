/*
 * Drives PreviewActivity's own controls under Robolectric on a landscape 800x480 dp screen, with a
 * fresh activity built and resumed before each test and torn down after it. The first test needs
 * no camera: it closes the no-connection dialog, then checks the focus guide line, the control
 * bar, pinch zoom and the screens the gallery and settings buttons start. The second test starts a
 * WifiCamera on the loopback address and fakes a connected Wi-Fi network with a connectivity
 * broadcast. It then waits for the activity's controller to become a previewing
 * WifiCameraController before it checks the mirror button. Touches are injected on the decor view,
 * and await pumps the main looper while background sockets work.
 */
package com.drasano.idepstech;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.drasano.idepstech.interfaces.ICameraController;
import com.drasano.idepstech.wifi.WifiCameraController;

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
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.Callable;

import standin.WifiCamera;

/**
 * The preview screen's own controls.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land")
public class PreviewControlsTest {

    private Application app;
    /**
     * Kept so tearDown can take the same activity through pause, stop and destroy.
     */
    private ActivityController<PreviewActivity> preview;
    private PreviewActivity activity;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // setup() runs create, start, resume and visible, so the views exist and the no-connection
        // dialog is already showing when a test starts.
        preview = Robolectric.buildActivity(PreviewActivity.class).setup();
        activity = preview.get();
    }

    @After
    public void tearDown() {
        // Destroying the activity after each test keeps its receivers and camera links from
        // carrying over into the next test.
        preview.pause().stop().destroy();
    }

    @Test
    public void focusTapGalleryAndSettingsButtons() {
        // The user closes the "no connection" notice first.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_sure).performClick();

        // The focus button toggles the guide line: hidden at first, shown after one click, hidden
        // again after the second.
        View benchLine = activity.findViewById(R.id.img_bench_line);
        View focus = activity.findViewById(R.id.btn_focus);
        assertEquals(View.GONE, benchLine.getVisibility());
        focus.performClick();
        assertEquals(View.VISIBLE, benchLine.getVisibility());
        focus.performClick();
        assertEquals(View.GONE, benchLine.getVisibility());

        // Each tap on the picture flips the control bar and the back button together, and both
        // start visible, so the first tap hides them.
        View bar = activity.findViewById(R.id.layout_ctrl);
        View back = activity.findViewById(R.id.btn_return);
        tapPreview();
        assertEquals(View.GONE, bar.getVisibility());
        assertEquals(View.GONE, back.getVisibility());
        tapPreview();
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertEquals(View.VISIBLE, back.getVisibility());

        // A pinch spreading two fingers from 100 px to 600 px apart zooms the preview to twice its size.
        View preview = activity.findViewById(R.id.wifi_camera_view);
        pinch(100, 600);
        // The 0.01 tolerance allows for float rounding in the scale.
        assertEquals(2f, preview.getScaleX(), 0.01f);
        assertEquals(2f, preview.getScaleY(), 0.01f);

        activity.findViewById(R.id.btn_media_gallery).performClick();
        // getNextStartedActivity takes the oldest recorded start out of the list, so each button's
        // intent is checked right after its own click.
        assertEquals(GalleryActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        activity.findViewById(R.id.btn_setting).performClick();
        assertEquals(Setting1Activity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void mirrorTogglesOnTheWifiCamera() throws Exception {
        // The camera must be stopped in the finally block so that it does not outlive the test.
        WifiCamera camera = new WifiCamera("127.0.0.1");
        camera.start();
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        try {
            // The shadow only changes what ConnectivityManager reports, so the CONNECTIVITY_ACTION
            // broadcast must follow for the app's receiver to notice the new network.
            shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                    ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
            app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            // Waits for three things: a Wi-Fi controller in place, its preview running, and
            // exactly one control client on the camera, so later camera events have a link to
            // arrive on.
            await(() -> controller() instanceof WifiCameraController && controller().isPreviewing()
                    && camera.getControlClientCount() == 1);

            // The picture on show is flipped left-right, and the camera's zoom key zooms it flipped.
            View mirror = activity.findViewById(R.id.btn_mirror);
            View video = activity.findViewById(R.id.imgVideo);
            // Mirroring negates the horizontal scale of imgVideo, so with no zoom it goes from 1
            // to -1.
            mirror.performClick();
            assertEquals(-1f, video.getScaleX(), 0.01f);
            // Event 5 arrives asynchronously over the control socket, so the new scale is polled.
            // With the mirror on, x becomes -1.4 while y becomes 1.4.
            camera.sendEvent((byte) 5);
            await(() -> Math.abs(video.getScaleX() + 1.4f) < 0.01f);
            assertEquals(1.4f, video.getScaleY(), 0.01f);
            // Turning the mirror off keeps the zoom and only restores the sign, giving 1.4.
            mirror.performClick();
            assertEquals(1.4f, video.getScaleX(), 0.01f);
        } finally {
            // Dropping the network makes the activity release its controller. Waiting for null
            // before stopping the camera lets the app close its links first.
            shadowOf(connectivity).setActiveNetworkInfo(null);
            app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            await(() -> controller() == null);
            camera.stop();
        }
    }

    /** The camera controller the screen is using now (null without a camera). */
    private ICameraController controller() {
        // Reads the private controller field and calls its get(), which is how the test sees the
        // current controller without an accessor.
        return ReflectionHelpers.callInstanceMethod(ReflectionHelpers.getField(activity, "controller"), "get");
    }

    /** A quick touch in the middle of the picture, clear of the buttons. */
    private void tapPreview() {
        View decor = activity.getWindow().getDecorView();
        // 60% across and 40% down lands in the picture, away from the buttons. A down and an up 50
        // ms apart make a quick touch.
        float x = decor.getWidth() * 0.6f, y = decor.getHeight() * 0.4f;
        long t = SystemClock.uptimeMillis();
        decor.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        decor.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        // Runs the handler work the tap posted, so visibilities can be asserted right after the
        // call.
        ShadowLooper.idleMainLooper();
    }

    /** Two fingers in the middle of the picture, from the given distance apart to the other. */
    private void pinch(float from, float to) {
        View decor = activity.getWindow().getDecorView();
        // Starting at 10% of the width keeps the second finger on screen: at 800 px wide that is
        // 80 + 600 = 680 px at most.
        float x = decor.getWidth() * 0.1f, y = decor.getHeight() * 0.4f;
        MotionEvent.PointerProperties[] pointers = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        // The first pointer keeps the default id 0, and the second needs id 1 so the two fingers
        // are tracked apart.
        pointers[1].id = 1;
        MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        coords[0].x = x;
        coords[1].x = x + from;
        coords[0].y = coords[1].y = y;
        long t = SystemClock.uptimeMillis();
        // The arguments after the coordinates are meta state, button state, x and y precision of
        // 1, device id, edge flags, source and flags.
        decor.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, pointers, coords, 0, 0, 1, 1, 0, 0, 0, 0));
        // Shifting the pointer index into the action bits makes this POINTER_DOWN name the second
        // finger, index 1.
        decor.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                2, pointers, coords, 0, 0, 1, 1, 0, 0, 0, 0));
        // Only the second finger moves, widening the gap from the from distance to the to distance
        // in a single MOVE.
        coords[1].x = x + to;
        decor.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 2, pointers, coords, 0, 0, 1, 1, 0, 0, 0, 0));
        // The second finger lifts before the first, which mirrors the order in which they went
        // down.
        decor.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                2, pointers, coords, 0, 0, 1, 1, 0, 0, 0, 0));
        decor.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 1, pointers, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    /** Runs the main looper until the condition holds (at most 10 s). */
    private static void await(Callable<Boolean> condition) throws Exception {
        // Sleeps 20 ms between passes so socket threads get time to run. After 10 s the assertion
        // fails the test rather than returning.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
