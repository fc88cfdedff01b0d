package com.drasano.idepstech.bean;

import android.os.Environment;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * One local video (mediaType 1) or photo (mediaType 2); passed between screens as a Serializable
 * extra.
 */
public class BaseFile implements Serializable {

    private int mediaType;
    private String filePath;
    private String fileName;
    private String thumbPath;
    private long createTime;
    private double size; // MB
    private String duration; // ms, null when unknown
    private int width;
    private int height;
    private boolean select;

    public BaseFile() {
    }

    public int getMediaType() {
        return mediaType;
    }

    public void setMediaType(int mediaType) {
        this.mediaType = mediaType;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getThumbPath() {
        return thumbPath;
    }

    public void setThumbPath(String thumbPath) {
        this.thumbPath = thumbPath;
    }

    public long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    /**
     * @param size in megabytes
     */
    public void setSize(double size) {
        this.size = size;
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public boolean isSelect() {
        return select;
    }

    public void setSelect(boolean select) {
        this.select = select;
    }

    /**
     * For example "1.25MB", or "512.00KB" below one megabyte.
     */
    public String getSizeFormatStr() {
        if (size < 1) {
            // Below 1 MB the value is shown in KB. For example, 0.5 gives "512.00KB" and 0 gives
            // "0.00KB".
            return String.format(Locale.US, "%.2fKB", size * 1024);
        }
        return String.format(Locale.US, "%.2fMB", size);
    }

    /**
     * "mm:ss", or "HH:mm:ss" from one hour on; null when the duration is unknown.
     */
    public String getDurationFormatStr() {
        long ms = parseDuration();
        if (ms < 0) {
            return null;
        }
        long s = ms / 1000;
        if (s >= 3600) {
            // For example, 3725000 ms is 3725 s, which gives "01:02:05".
            return String.format(Locale.US, "%02d:%02d:%02d", s / 3600, s / 60 % 60, s % 60);
        }
        // Minutes are not capped below one hour. For example, 65000 ms gives "01:05".
        return String.format(Locale.US, "%02d:%02d", s / 60, s % 60);
    }

    public String getCreateTimeFormatStr() {
        // Uses the device's locale and time zone.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date(createTime));
    }

    /**
     * Path below the external storage root, e.g. "MicroScope/Video/a.mp4"; null without a path.
     */
    public String getRelativePath() {
        if (filePath == null) {
            return null;
        }
        String root = Environment.getExternalStorageDirectory().getAbsolutePath();
        // The "/" suffix keeps a sibling folder with a longer name from matching; paths outside
        // the root come back unchanged.
        if (filePath.startsWith(root + "/")) {
            return filePath.substring(root.length() + 1);
        }
        return filePath;
    }

    /**
     * Average bit rate in kbps from size and duration; 0 when either is unknown.
     */
    public long getBitRate() {
        long ms = parseDuration();
        if (ms <= 0 || size <= 0) {
            return 0;
        }
        // For example, 2 MB over 10000 ms is 16777216 bits / 10000 ms, which rounds to 1678 kbps.
        return Math.round(size * 1024 * 1024 * 8 / ms); // bits per ms = kbit per s
    }

    private long parseDuration() {
        if (duration == null) {
            return -1;
        }
        try {
            // Surrounding spaces are allowed. A negative number is treated as unknown by both
            // callers, like text that is not a number.
            return Long.parseLong(duration.trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }
}
