package com.drasano.idepstech;

import static com.drasano.idepstech.PreviewWifiTest.joinWifi;
import static com.drasano.idepstech.PreviewWifiTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.drasano.idepstech.view.CommonDialog;
import com.drasano.idepstech.view.SelectorDialog;
import com.drasano.idepstech.view.ToWifiSettingDialog;
import com.torrelin.baselib.config.GlobalState;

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
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import com.drasano.idepstech.wifi.socket.SocketClient;

import standin.WifiCamera;

/**
 * The Wi-Fi parts of Setting1Activity, against the stand-in camera.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land")
public class Setting1WifiTest {

    private ActivityController<Setting1Activity> controller;

    @Before
    public void onlyThisTestsScreensHearTheCamera() {
        // Screens earlier tests left open would otherwise fetch the device info again too.
        ReflectionHelpers.<java.util.Set<?>>getField(SocketClient.getInstance(), "callbacks").clear();
    }

    @After
    public void close() {
        // controller stays null when a test fails before opening the screen.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    @Test
    public void notConnectedTheWifiDialogOpensTheSystemSettings() {
        controller = Robolectric.buildActivity(Setting1Activity.class).setup();
        Setting1Activity activity = controller.get();
        // With no camera, the Wi-Fi title shows the connect text.
        assertEquals(activity.getString(R.string.txt_wifi_connect),
                ((TextView) activity.findViewById(R.id.tv_wifi_set_title)).getText().toString());
        activity.findViewById(R.id.tv_wifi_connect).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof ToWifiSettingDialog && dialog.isShowing());
        // btn_sure starts the ACTION_WIFI_SETTINGS intent and closes the dialog.
        dialog.findViewById(R.id.btn_sure).performClick();
        assertEquals(Settings.ACTION_WIFI_SETTINGS,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getAction());
        assertTrue(!dialog.isShowing());
    }

    @Test
    public void wms010ShowsNeitherTheChannelNorTheWifiRow() throws Exception {
        // Built without a model argument; the asserts below show this camera hides both the
        // channel row and the Wi-Fi row.
        WifiCamera camera = new WifiCamera("127.0.0.1");
        camera.start();
        try {
            Setting1Activity activity = openOnTheCameraWifi();
            // The rows hide only once the device info has arrived, hence the wait.
            assertTrue(waitFor(() -> activity.findViewById(R.id.tb_wifi_connect).getVisibility() == View.GONE, 5000));
            assertEquals(View.GONE, activity.findViewById(R.id.view_channel_switch).getVisibility());
        } finally {
            leave(camera);
        }
    }

    @Test
    public void wifiNameResolutionAndChannelAreSentToTheCamera() throws Exception {
        // Built with the WMS020 model, for which the channel switch shows.
        WifiCamera camera = new WifiCamera("127.0.0.1", "WMS020");
        camera.start();
        try {
            // Opened after the camera's info was fetched on joining: the screen gets it too.
            Setting1Activity activity = openOnTheCameraWifi();
            assertTrue(waitFor(() -> activity.findViewById(R.id.view_channel_switch).getVisibility() == View.VISIBLE, 5000));

            // tv_wifi_connect swaps in the table for editing the Wi-Fi name and password.
            activity.findViewById(R.id.tv_wifi_connect).performClick();
            assertEquals(View.VISIBLE, activity.findViewById(R.id.table_change_wifi).getVisibility());
            EditText name = activity.findViewById(R.id.edit_set_wifi_name);
            EditText password = activity.findViewById(R.id.edit_set_wifi_password);
            // The name is checked first: "cam" with a valid 8-character password gives the name
            // error, while "Bench camera" passes.
            name.setText("cam");
            password.setText("12345678");
            activity.findViewById(R.id.btn_reset).performClick();
            assertEquals(activity.getString(R.string.txt_wifi_name_error), dialogText());
            name.setText("Bench camera");
            // With a 7-character password the password error shows; the 8-character one below
            // passes.
            password.setText("1234567");
            activity.findViewById(R.id.btn_reset).performClick();
            assertEquals(activity.getString(R.string.txt_wifi_password_format_error), dialogText());
            password.setText("87654321");
            // Valid input reaches the camera. Success shows a toast, the camera stores the new
            // name and password, and the main table returns.
            activity.findViewById(R.id.btn_reset).performClick();
            assertTrue(waitFor(() -> ShadowToast.getLatestToast() != null, 5000));
            assertEquals(activity.getString(R.string.txt_password_change_success), ((TextView) ShadowToast.getLatestToast()
                    .getView().findViewById(android.R.id.message)).getText().toString());
            assertEquals("Bench camera", camera.getSsid());
            assertEquals("87654321", camera.getPassword());
            assertEquals(View.VISIBLE, activity.findViewById(R.id.table_main).getVisibility());

            TextView resolution = activity.findViewById(R.id.tv_resolution);
            assertEquals("1280x720", resolution.getText().toString());
            resolution.performClick();
            Dialog picker = ShadowDialog.getLatestDialog();
            assertTrue(picker instanceof SelectorDialog);
            // The picker's rows are the first child of the selector view, and row 3 leads to
            // 640x480 on this camera.
            ViewGroup rows = (ViewGroup) ((ViewGroup) picker.findViewById(R.id.selector)).getChildAt(0);
            // curChannel is zeroed so that reading 6 later shows the info was fetched again after
            // the change.
            GlobalState.wifiDeviceConfig.curChannel = 0;
            rows.getChildAt(3).performClick();
            picker.dismiss();
            assertTrue(waitFor(() -> "640x480".equals(camera.getResolution()), 5000));
            assertEquals("640x480", resolution.getText().toString());
            // The camera's "resolution changed" message makes the screen fetch the info again.
            assertTrue(waitFor(() -> GlobalState.wifiDeviceConfig.curChannel == 6, 5000));
            assertEquals("640x480", GlobalState.wifiDeviceConfig.curWifiResolution);

            // Channel 6 -> 11.
            View channel = activity.findViewById(R.id.tv_switch_channel);
            // isShown is true only if the view and all its parents are visible, so the channel row
            // is really on screen.
            assertTrue(channel.isShown());
            channel.performClick();
            // Both the camera's channel and the CommonDialog are awaited, since the reply comes
            // back asynchronously.
            assertTrue(waitFor(() -> camera.getChannel() == 11 && ShadowDialog.getLatestDialog() instanceof CommonDialog, 5000));
            assertEquals(activity.getString(R.string.txt_setting_channel_success), dialogText());
            assertEquals(11, GlobalState.wifiDeviceConfig.curChannel);
        } finally {
            leave(camera);
        }
    }

    /** Joins the camera's Wi-Fi, then opens the settings. */
    private Setting1Activity openOnTheCameraWifi() {
        joinWifi(true);
        // The connect flag and the fetched device config must both be in place before the screen
        // opens, so that the screen can take the info from them.
        assertTrue(waitFor(() -> GlobalState.isWifiDeviceConnected && GlobalState.wifiDeviceConfig != null, 8000));
        controller = Robolectric.buildActivity(Setting1Activity.class).setup();
        return controller.get();
    }

    private static void leave(WifiCamera camera) {
        // Leaves the network before stopping the camera so the app closes its control socket
        // first. The global config is cleared for later tests.
        joinWifi(false);
        waitFor(() -> camera.getControlClientCount() == 0, 5000);
        camera.stop();
        GlobalState.wifiDeviceConfig = null;
    }

    private static String dialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof CommonDialog && dialog.isShowing());
        // The text is read after dismiss, so this relies on findViewById still reaching the
        // dialog's content.
        dialog.dismiss();
        return ((TextView) dialog.findViewById(R.id.tv_content)).getText().toString();
    }
}
