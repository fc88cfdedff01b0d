/*
 * Launches the app under Robolectric against a local WifiCamera and RegisterServer, then draws and
 * prints each screen it reaches. start finds the launcher activity through the package manager,
 * shows it, runs the main looper so delayed work can fire, and if another activity was started
 * builds and shows that one too; only one hop is followed. show draws the window, plus any showing
 * dialog centred on top, into one bitmap, writes it as a PNG named after the activity, and prints
 * the visible texts.
 */
package com.drasano.idepstech;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import standin.RegisterServer;
import standin.WifiCamera;

/**
 * Starts the app the way its host does here (README: "Start"): the stand-in Wi-Fi camera and
 * registration server on 127.0.0.1, the manifest's launcher activity, the main looper, and each
 * screen the app opens. Saves a screenshot of each screen under target/screens and prints its texts.
 * Not a test: surefire runs it only when named with -Dtest=AppStart.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h480dp-land")
public class AppStart {

    @Test
    public void start() throws Exception {
        // Both servers are up before any activity is built and are stopped in the finally block
        // even when building or drawing throws.
        WifiCamera camera = new WifiCamera("127.0.0.1");
        camera.start();
        RegisterServer server = new RegisterServer("127.0.0.1", 8090);
        server.start();
        try {
            Application app = RuntimeEnvironment.getApplication();
            Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            Activity activity = Robolectric.buildActivity(
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
            show(activity);
            // Lets main-looper work posted with delays of up to 1.5 s run; afterwards
            // getNextStartedActivity returns null when nothing was started.
            ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null) {
                // Robolectric only records started intents without creating the activity, so the
                // next screen is built from its intent here.
                activity = Robolectric.buildActivity(
                        Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
                ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
                show(activity);
            }
        } finally {
            server.stop();
            camera.stop();
        }
    }

    private static void show(Activity activity) throws Exception {
        String name = activity.getClass().getSimpleName();
        View decor = activity.getWindow().getDecorView();
        // Clamps to at least 1x1 because createBitmap throws on a zero size, which a window that
        // was never laid out would report.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(decor.getWidth(), 1), Math.max(decor.getHeight(), 1), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        decor.draw(canvas);
        System.out.println("== " + name);
        printTexts(decor);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            View dialogView = dialog.getWindow().getDecorView();
            // Shifting by half the size difference centres the dialog over the window in the same
            // image.
            canvas.translate((decor.getWidth() - dialogView.getWidth()) / 2f, (decor.getHeight() - dialogView.getHeight()) / 2f);
            dialogView.draw(canvas);
            System.out.println("== dialog " + dialog.getClass().getSimpleName());
            printTexts(dialogView);
        }
        File dir = new File("target/screens");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private static void printTexts(View view) {
        // A hidden view (INVISIBLE or GONE) is skipped together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
