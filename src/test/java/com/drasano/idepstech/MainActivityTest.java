/*
 * Covers MainActivity's first-run flow on Robolectric's external storage: the PermissionDialog,
 * the storage permission request, and what follows on grant, on refusal and on disagreement. It
 * also covers the enter button and the screen size kept in GlobalState. The @Before step nulls the
 * FileManager and LogSaveManager singletons, so each test resolves its own MicroScope folder. Work
 * that finishes off the test thread is awaited with waitFor, which polls a condition while idling
 * the main looper until a five-second deadline.
 */
package com.drasano.idepstech;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.widget.TextView;

import com.drasano.idepstech.utils.FileManager;
import com.drasano.idepstech.view.PermissionDialog;
import com.torrelin.baselib.LogSaveManager;
import com.torrelin.baselib.config.GlobalState;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;

/** MainActivity's permission dialog, media folders and log, exit, enter, screen size. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void newStorage() {
        // Both singletons keep the storage path of the first test that used them; each test has
        // new storage.
        ReflectionHelpers.setStaticField(FileManager.class, "instance", null);
        ReflectionHelpers.setStaticField(LogSaveManager.class, "instance", null);
    }

    @Test
    public void agreeAndGrantMakesFoldersScansAndWritesTheLog() throws Exception {
        // old.jpg is placed before launch so that the later scan has one known picture to find.
        File root = new File(Environment.getExternalStorageDirectory(), "MicroScope");
        new File(root, "Picture").mkdirs();
        new File(root, "Picture/old.jpg").createNewFile();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        // The dialog is shown during setup, before any click.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof PermissionDialog && dialog.isShowing());
        assertTrue(((TextView) dialog.findViewById(R.id.tv_tips4)).getText().toString()
                .startsWith(main.getString(R.string.user_agreement_tips4)));

        // Agreeing closes the dialog and requests read and write storage, in that order.
        dialog.findViewById(R.id.btn_agree).performClick();
        assertFalse(dialog.isShowing());
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        assertArrayEquals(new String[]{READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);
        // No folders exist before the permissions are granted.
        assertFalse(new File(root, "Video").exists());

        // The grant is set on the application shadow as well as in the result array, so any check
        // of the real permission state agrees with the callback.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE);
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        for (String dir : new String[]{"Video", "Picture", "Thumbnail", "Header", "Logs"}) {
            assertTrue(dir, new File(root, dir).isDirectory());
        }
        // The logger starts asynchronously, so the test polls until it reports running.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return LogSaveManager.getInstance().isRunning();
            }
        });
        // The scan lists the picture by its name without the extension.
        assertEquals("old", FileManager.getInstance().getPictureList().get(0).getFileName());

        controller.pause();  // BaseActivity logs "MainActivity onPause"
        final File logs = new File(root, "Logs");
        // The log is written on another thread; the test waits for exactly one file that contains
        // the pause line.
        waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                File[] files = logs.listFiles();
                return files.length == 1 && new String(Files.readAllBytes(files[0].toPath()), "UTF-8").contains("MainActivity onPause");
            }
        });
    }

    @Test
    public void refusalAsksAgainThenSendsToAppSettingsAndScansOnReturn() {
        File root = new File(Environment.getExternalStorageDirectory(), "MicroScope");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The test agrees but grants nothing, so the request below is answered with refusals.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_agree).performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        int[] refused = {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED};
        // With a rationale still allowed, a refusal makes the activity request again, which gives
        // a new request object.
        shadowOf(main.getPackageManager()).setShouldShowRequestPermissionRationale(READ_EXTERNAL_STORAGE, true);
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, refused);
        assertNotSame(request, shadowOf(main).getLastRequestedPermission());

        // Refused for good: the app's system settings open, and the return is checked again.
        shadowOf(main.getPackageManager()).setShouldShowRequestPermissionRationale(READ_EXTERNAL_STORAGE, false);
        // Once no rationale is allowed, the refusal is treated as final and the app's details
        // settings are started for a result.
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, refused);
        ShadowActivity.IntentForResult settings = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.intent.getAction());
        // The return is handled the same way for both results, even though each is
        // RESULT_CANCELED. The folders appear only after the grant, so the real permission state
        // is checked rather than the result code.
        shadowOf(main).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        assertFalse(new File(root, "Video").exists());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE);
        shadowOf(main).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        assertTrue(new File(root, "Video").isDirectory());
    }

    @Test
    public void disagreeExitsTheApp() {
        // The splash screen is built first so the test can show that disagreeing finishes it as
        // well as MainActivity.
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_disagree).performClick();
        assertTrue(main.isFinishing());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void enterOpensPreviewAndScreenSizeIsKeptLandscape() {
        // Robolectric's default screen is portrait.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        DisplayMetrics dm = main.getResources().getDisplayMetrics();
        // GlobalState keeps the longer side as the width. For example, a 320x470 portrait display
        // gives screenWidth 470 and screenHeight 320.
        assertTrue(dm.heightPixels > dm.widthPixels);
        assertEquals(dm.heightPixels, GlobalState.screenWidth);
        assertEquals(dm.widthPixels, GlobalState.screenHeight);

        // The enter button starts PreviewActivity.
        main.findViewById(R.id.btn_enter_device).performClick();
        assertEquals(PreviewActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * The condition is checked first, so one that is already true returns at once, and any
     * exception it throws ends the test.
     */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 5000;
        while (!condition.call()) {
            // The deadline is checked only after a failed poll, so a slow condition fails the test
            // with "timed out" instead of looping forever.
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Idling runs what the background work posted to the main thread, and the 20 ms sleep
            // gives the background threads time to progress.
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
    }
}
