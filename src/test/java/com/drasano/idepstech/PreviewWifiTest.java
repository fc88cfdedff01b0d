/*
 * Tests PreviewActivity against a WifiCamera server on 127.0.0.1. The tests read that camera's
 * per-link client counts (control, UDP, stream) and its exposure, and set its low-power and
 * detached states. joinWifi fakes the network by swapping the active network and sending
 * CONNECTIVITY_ACTION. open builds the activity, and join starts the camera and waits for the app
 * to connect; calling open before join makes the no-connection dialog show first. Asynchronous
 * results are checked with waitFor, which pumps the main looper while socket threads work, and
 * leaveWifi undoes the network, the activity, the camera and the global device config after each
 * test.
 */
package com.drasano.idepstech;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.drasano.idepstech.utils.FileManager;
import com.drasano.idepstech.view.CommonDialog;
import com.drasano.idepstech.view.NoConnectDialog;
import com.drasano.udp.UdpCommander;
import com.torrelin.baselib.config.GlobalState;

import org.junit.After;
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

import java.io.File;
import java.util.function.BooleanSupplier;

import standin.WifiCamera;

/**
 * The Wi-Fi camera on PreviewActivity: the user opens the preview with no
 * camera, then joins the camera's Wi-Fi, which makes the stand-in camera reachable.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land")
public class PreviewWifiTest {
    /**
     * JUnit makes a new instance for each test, so each test gets its own camera, which leaveWifi
     * stops.
     */
    private final WifiCamera camera = new WifiCamera("127.0.0.1");
    private ActivityController<PreviewActivity> controller;
    private PreviewActivity activity;
    /**
     * Cached by open; the decoded picture appears here, and mirror and zoom show up as its scale.
     */
    private ImageView video;

    @After
    public void leaveWifi() {
        // The network goes first so the app drops its links before the camera stops. The wait's
        // result is ignored so cleanup carries on even if a link lingers.
        joinWifi(false);
        waitFor(() -> camera.getControlClientCount() == 0 && camera.getUdpClientCount() == 0, 5000);
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        camera.stop();
        // GlobalState is static and lasts across tests, so the device config is cleared to keep
        // the next test from seeing this camera.
        GlobalState.wifiDeviceConfig = null;
    }

    @Test
    public void joiningTheCameraWifiPreviewsBothSourcesAndLeavingStopsIt() {
        open();
        // The camera is not started yet, so a NoConnectDialog shows. This same object is kept to
        // check later that it hides and comes back.
        Dialog noConnect = ShadowDialog.getLatestDialog();
        assertTrue(noConnect instanceof NoConnectDialog && noConnect.isShowing());

        join();
        View gl = activity.findViewById(R.id.wifi_camera_view);
        // Waits until the dialog is gone, a picture is on imgVideo and the camera counts one
        // stream client.
        assertTrue(waitFor(() -> !noConnect.isShowing() && video.getDrawable() != null && camera.getStreamClientCount() == 1, 5000));
        assertEquals("tcp://127.0.0.1:8554/live", GlobalState.wifiDeviceConfig.streamUrl);
        // INVISIBLE, unlike GONE, keeps the USB view's place in the layout while it is hidden.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.usb_camera_view).getVisibility());
        assertTrue(waitFor(() -> activity.findViewById(R.id.img_loading).getVisibility() == View.GONE, 3000));
        // With the UDP frames stopped, the decoded stream alone keeps reaching PreviewManager's view.
        UdpCommander.getInstance().disconnect();
        // The result is not asserted; the wait only gives the disconnect time to settle before the
        // looper is idled.
        waitFor(() -> camera.getUdpClientCount() == 0, 3000);
        ShadowLooper.idleMainLooper();
        // The private field y is compared by reference: the next wait passes once it holds a
        // different object than it does now.
        Object frame = ReflectionHelpers.getField(gl, "y");
        assertTrue(waitFor(() -> ReflectionHelpers.getField(gl, "y") != frame, 3000));
        // UdpCommander is a shared singleton, so its link is brought back before the network steps
        // that follow.
        UdpCommander.getInstance().connect();
        assertTrue(waitFor(() -> camera.getUdpClientCount() == 1, 3000));

        // Leaving the network must close all three links and bring back the same NoConnectDialog
        // instance.
        joinWifi(false);
        assertTrue(waitFor(() -> noConnect.isShowing() && camera.getStreamClientCount() == 0
                && camera.getUdpClientCount() == 0 && camera.getControlClientCount() == 0, 5000));
        // Joining again brings the control socket and the UDP link back.
        joinWifi(true);
        // Rejoining without reopening the activity must bring back the control and UDP links on
        // their own.
        assertTrue(waitFor(() -> camera.getControlClientCount() == 1 && camera.getUdpClientCount() == 1, 5000));
    }

    @Test
    public void pausingStopsThePreviewAndResumingStartsItAgain() {
        open();
        join();
        // Both the stream and UDP must be up before UDP is cut, so the frame check below relies on
        // the stream only.
        assertTrue(waitFor(() -> camera.getStreamClientCount() == 1 && camera.getUdpClientCount() == 1, 5000));
        // The stream alone shows the picture.
        UdpCommander.getInstance().disconnect();
        assertTrue(waitFor(() -> camera.getUdpClientCount() == 0, 3000));
        View gl = activity.findViewById(R.id.wifi_camera_view);
        Object frame = ReflectionHelpers.getField(gl, "y");
        assertTrue(waitFor(() -> ReflectionHelpers.getField(gl, "y") != frame, 3000));
        // pause() alone, without stop, is enough for the stream client to go away.
        controller.pause();
        assertTrue(waitFor(() -> camera.getStreamClientCount() == 0, 3000));
        // Nothing shows while paused: the camera's record key starts no recording.
        PreviewManager preview = PreviewManager.getInstance();
        camera.sendEvent((byte) 2);
        // A false result after a full second means the record event started no recording at any
        // point in that window.
        assertFalse(waitFor(preview::isRecord, 1000));
        controller.resume();
        // Resuming the same activity opens the stream again.
        assertTrue(waitFor(() -> camera.getStreamClientCount() == 1, 5000));
        camera.sendEvent((byte) 2);
        assertTrue(waitFor(preview::isRecord, 3000));
        camera.sendEvent((byte) 3);
        assertTrue(waitFor(() -> !preview.isRecord(), 5000));
        // The singleton's UDP link is restored so that later tests find it connected.
        UdpCommander.getInstance().connect();
    }

    @Test
    public void exposureButtonsAndDebugPanelReachTheCamera() {
        // Already on the camera's Wi-Fi when the preview opens: the picture shows, the spinner goes.
        join();
        // Here the network is up before the activity exists, so the picture is expected without
        // first closing a dialog.
        open();
        assertTrue(waitFor(() -> video.getDrawable() != null && camera.getStreamClientCount() == 1, 5000));
        assertTrue(waitFor(() -> activity.findViewById(R.id.img_loading).getVisibility() == View.GONE, 2000));

        activity.findViewById(R.id.btn_exposure_add).performClick();
        // Each exposure button moves the camera's value: +1, back to 0, then -1, each checked on
        // the camera side after the round trip.
        assertTrue(waitFor(() -> camera.getExposure() == 1, 3000));
        activity.findViewById(R.id.btn_exposure_restore).performClick();
        assertTrue(waitFor(() -> camera.getExposure() == 0, 3000));
        activity.findViewById(R.id.btn_exposure_reduce).performClick();
        assertTrue(waitFor(() -> camera.getExposure() == -1, 3000));

        TextView sent = activity.findViewById(R.id.tv_send);
        String before = sent.getText().toString();
        // The tv_send text is a space-separated list, and before the click it must start with "30
        // " and end with "32 ".
        assertTrue(before, before.startsWith("30 ") && before.endsWith("32 "));
        activity.findViewById(R.id.openStream).performClick();
        // The openStream button must append exactly one more "32 " token.
        assertTrue(waitFor(() -> sent.getText().toString().equals(before + "32 "), 3000));
    }

    @Test
    public void cameraMessagesOverTheControlSocket() throws Exception {
        open();
        join();
        assertTrue(waitFor(() -> video.getDrawable() != null, 5000));
        View lowPower = activity.findViewById(R.id.img_low_power);
        // Low power is set on the camera and reported to the app, which shows or hides
        // img_low_power.
        camera.setLowPower(true);
        assertTrue(waitFor(() -> lowPower.getVisibility() == View.VISIBLE, 3000));
        camera.setLowPower(false);
        assertTrue(waitFor(() -> lowPower.getVisibility() == View.GONE, 3000));

        // Event 4 opens a CommonDialog whose content is the low-power warning string.
        camera.sendEvent((byte) 4);
        assertTrue(waitFor(() -> ShadowDialog.getLatestDialog() instanceof CommonDialog, 3000));
        Dialog warning = ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.txt_low_power_warring),
                ((TextView) warning.findViewById(R.id.tv_content)).getText().toString());
        warning.dismiss();

        // Event 5 zooms imgVideo to 1.4, and event 6 resets it to exactly 1, hence the exact
        // comparison for the reset.
        camera.sendEvent((byte) 5);
        assertTrue(waitFor(() -> Math.abs(video.getScaleX() - 1.4f) < 0.01f, 3000));
        camera.sendEvent((byte) 6);
        assertTrue(waitFor(() -> video.getScaleX() == 1f, 3000));

        File pictures = new File(FileManager.getInstance().getPictureDir());
        // The count is taken before the event, and list() is called only when the folder exists
        // because it returns null otherwise.
        int photos = pictures.exists() ? pictures.list().length : 0;
        camera.sendEvent((byte) 1);
        assertTrue(waitFor(() -> pictures.exists() && pictures.list().length == photos + 1, 5000));

        PreviewManager preview = PreviewManager.getInstance();
        camera.sendEvent((byte) 2);
        assertTrue(waitFor(preview::isRecord, 3000));
        camera.sendEvent((byte) 3);
        assertTrue(waitFor(() -> !preview.isRecord(), 5000));

        camera.sendEvent((byte) 2);
        assertTrue(waitFor(preview::isRecord, 3000));
        // curChannel is zeroed so that reading 6 afterwards shows the config was loaded again
        // after event 7, which also ends the recording.
        GlobalState.wifiDeviceConfig.curChannel = 0;
        camera.sendEvent((byte) 7);
        assertTrue(waitFor(() -> !preview.isRecord() && GlobalState.wifiDeviceConfig.curChannel == 6, 5000));

        camera.sendEvent((byte) 2);
        assertTrue(waitFor(preview::isRecord, 3000));
        // Detaching stops recording, drops the stream client and sets isDeviceDetached in the
        // global config.
        camera.setDetached(true);
        assertTrue(waitFor(() -> !preview.isRecord() && camera.getStreamClientCount() == 0
                && GlobalState.wifiDeviceConfig.isDeviceDetached, 5000));
        // A detached camera sends no picture: the one on show stops changing until it is attached again.
        waitFor(() -> false, 300);
        Bitmap shown = shownPicture();
        // The bitmap is compared by reference, and 1.5 s with no new one counts as no picture
        // arriving while detached.
        assertFalse(waitFor(() -> shownPicture() != shown, 1500));
        assertTrue(GlobalState.wifiDeviceConfig.isDeviceDetached);
        camera.setDetached(false);
        // Reattaching must both reopen the stream and replace the bitmap.
        assertTrue(waitFor(() -> camera.getStreamClientCount() == 1 && shownPicture() != shown, 5000));
    }

    private Bitmap shownPicture() {
        // Expects imgVideo to hold a BitmapDrawable, so callers wait for a picture before using
        // it.
        return ((BitmapDrawable) video.getDrawable()).getBitmap();
    }

    /** The preview opened with no camera reachable: the "no connection" dialog shows. */
    private void open() {
        controller = Robolectric.buildActivity(PreviewActivity.class).setup();
        activity = controller.get();
        video = activity.findViewById(R.id.imgVideo);
        // Runs the main-thread work posted during startup before the caller looks at dialogs or
        // views.
        ShadowLooper.idleMainLooper();
    }

    /** The user joins the camera's Wi-Fi: the camera becomes reachable and the link comes up. */
    private void join() {
        try {
            // start() declares a checked exception, so it is rethrown as an AssertionError to keep
            // this helper free of throws clauses.
            camera.start();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        joinWifi(true);
        // Allows up to 10 s for the app's receiver to reach the camera and set
        // GlobalState.isWifiDeviceConnected.
        assertTrue(waitFor(() -> GlobalState.isWifiDeviceConnected && camera.getControlClientCount() == 1, 10000));
    }

    static void joinWifi(boolean on) {
        Application app = RuntimeEnvironment.getApplication();
        // A null active network means no connection; otherwise it is a connected Wi-Fi network.
        // The method is package-private and static so other tests reuse it.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(on ? ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /** Runs the main looper until the condition holds (true) or the time is up (false). */
    static boolean waitFor(BooleanSupplier condition, long ms) {
        // Idles before each check so even the first check sees posted work, then sleeps 50 ms
        // between tries. With ms = 1000 that is about 20 tries. It returns false rather than
        // failing, so callers can assert either outcome.
        long end = System.currentTimeMillis() + ms;
        while (true) {
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
