/*
 * Checks a cold start as the launcher does it: first the setup the Application class did, then the
 * launcher activity showing the version and handing over to MainActivity after one second.
 */
package com.drasano.idepstech;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.TextView;

import com.drasano.idepstech.utils.CrashHandler;
import com.torrelin.baselib.config.GlobalState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/** The start from the launcher, as AppStart does it. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherShowsVersionThenOpensMainAfterOneSecond() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // What MyApplication set up: colour format from the stand-in phone's encoder (21 listed
        // first), the network listener, the crash handler of the main process.
        assertEquals(GlobalState.YUV_FORMAT.NV12, GlobalState.supportFormat);
        // The connectivity receiver registered at startup is what the other tests' fake network
        // broadcasts reach.
        assertTrue(shadowOf(app).hasReceiverForIntent(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)));
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashHandler);
        // The version is read on MyApplication's own thread.
        for (long end = System.currentTimeMillis() + 5000; GlobalState.appVersion == null && System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
        }

        // The launch intent finds the launcher activity from the manifest instead of naming the
        // class.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity splash = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        assertTrue(splash instanceof SplashActivity);
        assertEquals("1.2.0", ((TextView) splash.findViewById(R.id.tv_version)).getText().toString());

        // Nothing has started at 900 ms; the next 100 ms reaches the one-second mark, and
        // MainActivity starts.
        ShadowLooper.idleMainLooper(900, TimeUnit.MILLISECONDS);
        assertNull(shadowOf(app).getNextStartedActivity());
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}
