/*
 * Checks KeyUtils.checkKey on a key stamp older than sixty days. Each run writes the stamp to
 * data.data in the cache folder and calls the check. It then expects a non-cancelable alert
 * mentioning "KeyStore is not available". Each stamp gets a fresh activity and a reset alert
 * shadow, so the dialog found belongs to that run.
 */
package com.drasano.idepstech.utils;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

/** The 60-day check refuses a key stamp that has run out, also when padded. */
@RunWith(RobolectricTestRunner.class)
public class KeyUtilsTest {

    /**
     * 60 × 24 × 60 × 60 × 1000 = 5,184,000,000 ms, beyond int range, hence the long literal.
     */
    private static final long SIXTY_DAYS = 60L * 24 * 60 * 60 * 1000;

    @Test
    public void expiredKeyIsRefused() throws Exception {
        long now = System.currentTimeMillis();
        // Run out by a second, and the same with bytes added after the stamp.
        byte[][] stamps = {KeyUtils.long2Bytes(now - SIXTY_DAYS - 1000),
                Arrays.copyOf(KeyUtils.long2Bytes(now - SIXTY_DAYS - 1000), 16)};
        for (byte[] stamp : stamps) {
            ShadowAlertDialog.reset();
            Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
            try (FileOutputStream out = new FileOutputStream(new File(activity.getCacheDir(), "data.data"))) {
                out.write(stamp);
            }
            KeyUtils.checkKey(activity);
            long end = System.currentTimeMillis() + 5000;
            // The alert may appear only after later work, so the loop runs the main looper every
            // 20 ms for up to 5 s.
            while (ShadowAlertDialog.getLatestAlertDialog() == null) {
                assertTrue("no refusal", System.currentTimeMillis() < end);
                ShadowLooper.idleMainLooper();
                Thread.sleep(20);
            }
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertTrue(dialog.isShowing());
            assertTrue(shadowOf(dialog).getMessage().toString().contains("KeyStore is not available"));
            assertFalse(shadowOf(dialog).isCancelable());
        }
    }
}
