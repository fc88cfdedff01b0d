/*
 * Checks back-press handling: on MainActivity and RegisterActivity the first press only shows the
 * press-again toast and a second one within the window finishes both that screen and the splash
 * screen, while HelpActivity closes on the first press. A SplashActivity is built first in each
 * case so the test can see whether it is finished as well.
 */
package com.drasano.idepstech;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Back twice within 2 s exits on Main and Register; elsewhere back closes the screen. */
@RunWith(RobolectricTestRunner.class)
public class BackPressTest {

    @Test
    public void secondBackWithinTwoSecondsExitsTheApp() throws Exception {
        for (Class<? extends Activity> screen : new Class[]{MainActivity.class, RegisterActivity.class}) {
            Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
            Activity activity = Robolectric.buildActivity(screen).setup().get();
            ShadowToast.reset();
            activity.onBackPressed();
            // The first press must leave the screen open; the toast text is read from its message
            // view, so the toast must carry a standard text view.
            assertFalse(screen.getSimpleName(), activity.isFinishing());
            assertEquals(activity.getString(R.string.txt_press_again_to_exit_app),
                    ((TextView) ShadowToast.getLatestToast().getView().findViewById(android.R.id.message)).getText().toString());
            if (screen == MainActivity.class) {
                // The window is measured with the wall clock: a press after it only warns again.
                Thread.sleep(2100);
                activity.onBackPressed();
                assertFalse(activity.isFinishing());
                // Two toasts: the late press warned again instead of exiting.
                assertEquals(2, ShadowToast.shownToastCount());
            }
            activity.onBackPressed();
            assertTrue(screen.getSimpleName(), activity.isFinishing());
            // Exiting finishes the splash activity too, not only the current screen.
            assertTrue(splash.isFinishing());
        }
    }

    @Test
    public void backClosesOtherScreensAtOnce() {
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Activity help = Robolectric.buildActivity(HelpActivity.class).setup().get();
        help.onBackPressed();
        assertTrue(help.isFinishing());
        assertFalse(splash.isFinishing());
        // These screens show no toast at all on back.
        assertNull(ShadowToast.getLatestToast());
    }
}
