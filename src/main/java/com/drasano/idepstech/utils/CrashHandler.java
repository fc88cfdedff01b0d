package com.drasano.idepstech.utils;

import android.content.Context;

import com.drasano.idepstech.BuildConfig;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Writes uncaught exceptions to crash_<time>.txt in the log folder, then passes them on to the
 * handler that was installed before.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {

    private static final CrashHandler instance = new CrashHandler();

    /**
     * The handler found at init, or null if none was installed.
     */
    private Thread.UncaughtExceptionHandler defaultHandler;

    public static CrashHandler getInstance() {
        return instance;
    }

    public void init(Context context) {
        // Called again (a new Application in the same process), it must not hand on to itself.
        if (Thread.getDefaultUncaughtExceptionHandler() != this) {
            defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        }
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        try {
            Date now = new Date();
            File dir = new File(FileManager.getInstance().getLogDir());
            if (!dir.exists()) {
                dir.mkdirs();
            }
            // Named to the second. FileWriter truncates, so two crashes in the same second leave
            // only the later report.
            File file = new File(dir, "crash_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(now) + ".txt");
            PrintWriter pw = new PrintWriter(new FileWriter(file));
            pw.println("time: " + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(now));
            pw.println("thread: " + t.getName());
            pw.println("version: " + BuildConfig.VERSION_NAME);
            e.printStackTrace(pw);
            pw.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // Without an earlier handler, the exception ends here.
        if (defaultHandler != null) {
            defaultHandler.uncaughtException(t, e);
        }
    }
}
