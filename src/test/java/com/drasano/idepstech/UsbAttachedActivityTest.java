/*
 * Checks the screen Android opens on a USB attach: with no MainActivity alive it starts
 * LaunchActivity, and with one already set up it starts nothing. Both halves share the app-wide
 * activity stack, so their order matters.
 */
package com.drasano.idepstech;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.hardware.usb.UsbManager;

import com.drasano.idepstech.utils.ActivityController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** A USB attach opens the launcher unless MainActivity runs, and the screen closes itself. */
@RunWith(RobolectricTestRunner.class)
public class UsbAttachedActivityTest {

    @Test
    public void attachOpensLauncherOnlyWhenMainIsNotRunning() {
        // Screens of earlier tests in this JVM are still on the app-wide stack.
        ActivityController.getInstance().getActivityStack().clear();
        Activity attached = attach();
        assertEquals(LaunchActivity.class.getName(),
                shadowOf(attached).getNextStartedActivity().getComponent().getClassName());
        assertTrue(attached.isFinishing());

        // Setting up MainActivity puts it on the shared stack, so the next attach sees the app as
        // already running.
        Robolectric.buildActivity(MainActivity.class).setup();
        attached = attach();
        assertNull(shadowOf(attached).getNextStartedActivity());
        assertTrue(attached.isFinishing());
    }

    /**
     * Sets up the screen with the intent action the system sends on attach, and returns the
     * activity so its shadow can be asked what it started.
     */
    private static Activity attach() {
        return Robolectric.buildActivity(UsbAttachedActivity.class,
                new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED)).setup().get();
    }
}
