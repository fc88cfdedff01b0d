package com.torrelin.baselib;

import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Appends the lines DDLog hands over to &lt;logPath&gt;/log_yyyyMMdd.txt. Lines are queued and written
 * by one background thread, so loggers never wait on the disk. Once started it runs for the life
 * of the process.
 */
public class LogSaveManager {
	/**
	 * Double-checked locking; the field is volatile so no thread can see a half-built instance.
	 */
	private static volatile LogSaveManager instance;
	private final LinkedBlockingQueue<Line> queue = new LinkedBlockingQueue<>();
	private volatile String logPath;
	private volatile boolean running = false;

	private LogSaveManager() {
	}

	public static LogSaveManager getInstance() {
		if (instance == null) {
			synchronized (LogSaveManager.class) {
				if (instance == null) {
					instance = new LogSaveManager();
				}
			}
		}
		return instance;
	}

	public boolean isRunning() {
		return running;
	}

	/**
	 * The directory must already exist; nothing is created here.
	 */
	public void setLogPath(String dir) {
		logPath = dir;
	}

	public synchronized void start() {
		if (running) {
			return;
		}
		// Set before the thread starts so save() accepts lines at once. start() is synchronized,
		// so only one writer thread ever exists.
		running = true;
		Thread writer = new Thread(new Runnable() {
			@Override
			public void run() {
				writeLoop();
			}
		}, "LogSaveManager");
		// Daemon, so the writer never keeps the process alive on its own.
		writer.setDaemon(true);
		writer.start();
	}

	/**
	 * Queues one line; dropped while the writer is not running.
	 */
	public void save(String level, String msg) {
		if (running) {
			// The queue is unbounded, so offer never blocks or fails.
			queue.offer(new Line(System.currentTimeMillis(), level, msg));
		}
	}

	private void writeLoop() {
		// SimpleDateFormat is not thread-safe; these stay local to the single writer thread.
		SimpleDateFormat dayFormat = new SimpleDateFormat("yyyyMMdd", Locale.US);
		SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);
		Writer out = null;
		String openFile = null;
		while (true) {
			Line line;
			try {
				line = queue.take();
			} catch (InterruptedException e) {
				return;
			}
			String dir = logPath;
			// Lines taken while no path is set are discarded, not kept for later.
			if (dir == null) {
				continue;
			}
			Date date = new Date(line.time);
			String file = new File(dir, "log_" + dayFormat.format(date) + ".txt").getPath();
			try {
				if (!file.equals(openFile)) {
					// A new day (or a new path) starts a new file.
					if (out != null) {
						out.close();
					}
					// Cleared before opening, so a failed open leaves no stale writer and the next
					// line tries again.
					out = null;
					openFile = null;
					out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file, true), "UTF-8"));
					openFile = file;
				}
				out.write(timeFormat.format(date) + " " + line.level + " " + line.msg + "\n");
				// Flushing only once the queue drains turns a burst into one disk write. Lines
				// wait in the buffer until then.
				if (queue.isEmpty()) {
					out.flush();
				}
			} catch (IOException e) {
				// Logged straight to Log, not DDLog, so a failing write never queues more lines.
				Log.w("LogSaveManager", "log write failed: " + e.getMessage());
				// Forgetting the file makes the next line close the writer and reopen it.
				openFile = null;
			}
		}
	}

	private static class Line {
		final long time;
		final String level;
		final String msg;

		Line(long time, String level, String msg) {
			this.time = time;
			this.level = level;
			this.msg = msg;
		}
	}
}
