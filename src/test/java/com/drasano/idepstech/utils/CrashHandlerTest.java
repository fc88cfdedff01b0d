/*
 * Checks that CrashHandler, once initialised, writes a report for an uncaught exception to
 * FileManager's log folder. It must also pass the exception on to the handler that was the default
 * before init. The test installs its own recording handler first so it can see the hand-off, and
 * it restores the earlier default in finally.
 */
package com.drasano.idepstech.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.drasano.idepstech.BuildConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** An uncaught exception is written to the log folder and handed on. */
@RunWith(RobolectricTestRunner.class)
public class CrashHandlerTest {

    @Test
    public void uncaughtExceptionIsWrittenToLogFolderAndHandedOn() throws Exception {
        // Clearing the singleton makes FileManager work out its paths afresh for this test's
        // storage, so the log folder starts empty and exactly one file is expected.
        ReflectionHelpers.setStaticField(FileManager.class, "instance", null);
        Thread.UncaughtExceptionHandler installed = Thread.getDefaultUncaughtExceptionHandler();
        final List<Throwable> handedOn = new ArrayList<>();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread t, Throwable e) {
                handedOn.add(e);
            }
        });
        // init runs after the recording handler is set, so that handler is the one CrashHandler
        // passes exceptions on to.
        CrashHandler.getInstance().init(RuntimeEnvironment.getApplication());
        try {
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    throw new IllegalStateException("camera gone");
                }
            }, "worker");
            thread.start();
            // Waits up to 5 s for the worker to die and for its handlers to finish before the
            // checks run.
            thread.join(5000);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(installed);
        }

        assertEquals(1, handedOn.size());
        assertEquals("camera gone", handedOn.get(0).getMessage());
        File[] files = new File(FileManager.getInstance().getLogDir()).listFiles();
        assertEquals(1, files.length);
        // The file name is crash_, then 8 digits, an underscore, 6 digits and .txt.
        assertTrue(files[0].getName().matches("crash_\\d{8}_\\d{6}\\.txt"));
        String text = new String(Files.readAllBytes(files[0].toPath()), "UTF-8");
        assertTrue(text.contains("thread: worker"));
        assertTrue(text.contains("version: " + BuildConfig.VERSION_NAME));
        assertTrue(text.contains("java.lang.IllegalStateException: camera gone"));
    }
}
