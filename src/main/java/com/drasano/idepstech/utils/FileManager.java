/*
 * Keeps the app's media folders under a MicroScope directory on external storage and mirrors their
 * .jpg and .mp4 files into two in-memory lists, newest first. init creates the folders. It then
 * starts a background thread that rescans pictures and videos and starts LogSaveManager writing to
 * the Logs folder. Scans clear and rebuild a whole list, while the save and add methods take one
 * file and insert it at the head of the matching list; both run under the singleton's monitor.
 * Videos whose metadata can't be read are deleted from disk, both during scans and when added.
 * Free-space checks compare external storage against fixed byte thresholds.
 */
package com.drasano.idepstech.utils;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.provider.MediaStore;
import android.text.format.Formatter;

import com.torrelin.baselib.LogSaveManager;
import com.torrelin.baselib.utils.DDLog;
import com.torrelin.baselib.utils.FileUtil;
import com.drasano.idepstech.bean.BaseFile;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class FileManager {


    /**
     * Volatile so the double-checked locking in getInstance never hands out a partly built
     * instance.
     */
    private static volatile FileManager instance;
    //根目录
    private String ROOT_PATH_DIR = Environment.getExternalStorageDirectory() + File.separator + "MicroScope";
    //视频目录
    private String VIDEO_DIR = ROOT_PATH_DIR + File.separator + "Video";
    //图片目录
    private String PICTURE_DIR = ROOT_PATH_DIR + File.separator + "Picture";
    //缩略图目录
    private String THUMBNAIL_DIR = ROOT_PATH_DIR + File.separator + "Thumbnail";
    //日志目录
    private String LOG_DIR = ROOT_PATH_DIR + File.separator + "Logs";
    //头部目录
    private String HEADER_DIR = ROOT_PATH_DIR + File.separator + "Header";
    //头部位置
    private String HEADER_IMAGE_PATH = HEADER_DIR + File.separator + "Header.jpg";


    /**
     * The getters return these same list objects, so callers see scans clear and refill them in
     * place; volatile covers only reads of the fields, not the list contents.
     */
    private volatile ArrayList<BaseFile> videoList = new ArrayList<>();
    private volatile ArrayList<BaseFile> pictureList = new ArrayList<>();


    private FileManager() {

    }

    public static FileManager getInstance() {
        if (instance == null) {
            synchronized (FileManager.class) {
                if (instance == null) {
                    instance = new FileManager();
                }
            }
        }
        return instance;
    }


    /**
     * 程序启动时初始化文件目录结构
     */
    public void init() {

        // mkdir makes one level only, so the root has to exist before the subfolders are created;
        // no mkdir result is checked.
        File root = new File(ROOT_PATH_DIR);
        if (!root.exists()) {
            root.mkdir();
        }

        File video = new File(VIDEO_DIR);
        if (!video.exists()) {
            video.mkdir();
        }

        File picture = new File(PICTURE_DIR);
        if (!picture.exists()) {
            picture.mkdir();
        }

        File thumbnail = new File(THUMBNAIL_DIR);
        if (!thumbnail.exists()) {
            thumbnail.mkdir();
        }

        File header = new File(HEADER_DIR);
        if (!header.exists()) {
            header.mkdir();
        }

        File logPathFile = new File(LOG_DIR);
        if (!logPathFile.exists()) {
            logPathFile.mkdir();
        }

        // Video scanning reads metadata and may write a thumbnail for each file, so both scans run
        // off the calling thread. Pictures are scanned before videos, and logging starts only
        // after both scans finish.
        new Thread(new Runnable() {
            @Override
            public void run() {
                scanPictures(); //扫描相册中的图片，首次使用时初始化数据
                scanVideos();   //扫描视频数据
                // The guard keeps a second init from restarting a logger that is already running.
                if (!LogSaveManager.getInstance().isRunning()) {
                    LogSaveManager.getInstance().setLogPath(LOG_DIR);
                    LogSaveManager.getInstance().start();
                }
            }
        }).start();

    }

    //日志获取路径
    public String getLogDir() {
        return LOG_DIR;
    }

    //获取视频保存路径
    public String getVideoDir() {
        return VIDEO_DIR;
    }

    //获取图片保存路径
    public String getPictureDir() {
        return PICTURE_DIR;
    }

    //获取视频列表
    public ArrayList<BaseFile> getVideoList() {
        return videoList;
    }

    //获取图片列表
    public ArrayList<BaseFile> getPictureList() {
        return pictureList;
    }


    /**
     * 扫描视频
     */
    public synchronized void scanVideos() {
        // If the folder is missing, the method returns before clearing and the previous list
        // stays. If listFiles returns null, the list is left empty.
        File dir = new File(VIDEO_DIR);
        if (!dir.exists() || !dir.isDirectory()) {
            return;
        }

        File videos[] = dir.listFiles();
        videoList.clear();
        if (videos == null) {
            return;
        }


        for (File video : videos) {
            String videoFileName = video.getName();

            // Only .mp4 names in any letter case are listed; for example, CLIP.MP4 gives the
            // simpleName CLIP, cut at the last dot.
            if (!videoFileName.toLowerCase().endsWith(".mp4")) {
                continue;
            }
            String simpleName = videoFileName.substring(0, videoFileName.lastIndexOf("."));
            BaseFile v = new BaseFile();
            try {
                v.setMediaType(1);
                // The thumbnail is looked up or generated per base name, and the entry keeps a
                // null thumb path when generation fails.
                v.setThumbPath(getThumbnailPath(video.getAbsolutePath(), simpleName));
                v.setCreateTime(video.lastModified());
                v.setFilePath(video.getAbsolutePath());
                v.setSize(FileUtil.getFileOrFilesSize(video.getAbsolutePath(), 3));
                v.setFileName(simpleName);

            } catch (Exception e) {

            }

            // A file whose duration, width or height can't be read is deleted from disk rather
            // than listed, so a scan can remove files.
            if (!getVideoDuration(video.getAbsolutePath(), v)) {
                DDLog.e("删除:" + video.getAbsolutePath());
                video.delete();
            } else {
                videoList.add(v);
            }

        }

        // Sorts newest first by lastModified. With times 100 and 200, compare(100, 200) returns 1,
        // which places the 200 entry ahead. Equal times compare as 0 and keep their order, because
        // Collections.sort is stable.
        Collections.sort(videoList, new Comparator<BaseFile>() {
            @Override
            public int compare(BaseFile o1, BaseFile o2) {
                if (o1.getCreateTime() == o2.getCreateTime()) {
                    return 0;
                }
                return o1.getCreateTime() <= o2.getCreateTime() ? 1 : -1;
            }
        });


    }

    /**
     * 扫描图片
     */
    public synchronized void scanPictures() {
        // Same missing-folder and null-listing behavior as scanVideos. Pictures get no thumbnail
        // and no metadata check, so none are deleted here.
        File picturePath = new File(PICTURE_DIR);
        if (!picturePath.exists() || !picturePath.isDirectory()) {
            return;
        }

        File[] pictures = picturePath.listFiles();
        pictureList.clear();

        if (pictures == null) {
            return;
        }

        for (File picture : pictures) {
            String pictureFullName = picture.getName();
            // Only names ending in .jpg in any case are listed, so .jpeg and .png files are
            // skipped.
            if (!pictureFullName.toLowerCase().endsWith(".jpg")) {
                continue;
            }

            String pictureName = pictureFullName.substring(0, pictureFullName.lastIndexOf("."));
            BaseFile p = new BaseFile();
            p.setMediaType(2);
            p.setCreateTime(picture.lastModified());
            p.setFileName(pictureName);
            p.setFilePath(picture.getAbsolutePath());
            p.setSize(FileUtil.getFileOrFilesSize(picture.getAbsolutePath(), 3));
            pictureList.add(p);

        }

        Collections.sort(pictureList, new Comparator<BaseFile>() {
            @Override
            public int compare(BaseFile o1, BaseFile o2) {
                if (o1.getCreateTime() == o2.getCreateTime()) {
                    return 0;
                }
                return o1.getCreateTime() <= o2.getCreateTime() ? 1 : -1;
            }
        });


    }

    /**
     * Inserts at the head to keep the list newest first without re-sorting. Nothing checks whether
     * the path is already listed, so adding it twice gives two entries. Synchronized like the
     * scans, which clear and refill the same list.
     */
    public synchronized void addPicture(String path) {

        if (path == null) return;

        File file = new File(path);
        if (!file.exists()) return;


        String pictureFullName = file.getName();
        if (pictureFullName.toLowerCase().endsWith(".jpg")) {
            String pictureName = pictureFullName.substring(0, pictureFullName.lastIndexOf("."));
            BaseFile p = new BaseFile();
            p.setMediaType(2);
            p.setCreateTime(file.lastModified());
            p.setFileName(pictureName);
            p.setFilePath(file.getAbsolutePath());
            p.setSize(FileUtil.getFileOrFilesSize(file.getAbsolutePath(), 3));
            pictureList.add(0, p);
            DDLog.i("添加图片：" + path);
        }
    }


    /**
     * Video counterpart of addPicture, called only from saveVideoToGallery. Like scanVideos, it
     * deletes the file instead of listing it when metadata can't be read.
     */
    private synchronized void addVideo(String path) {

        if (path == null) return;

        File file = new File(path);
        if (!file.exists()) return;

        String videoFullName = file.getName();
        if (videoFullName.toLowerCase().endsWith(".mp4")) {
            String videoName = videoFullName.substring(0, videoFullName.lastIndexOf("."));

            BaseFile v = new BaseFile();
            v.setMediaType(1);
            v.setThumbPath(getThumbnailPath(file.getAbsolutePath(), videoName));
            v.setCreateTime(file.lastModified());
            v.setFilePath(file.getAbsolutePath());
            v.setSize(FileUtil.getFileOrFilesSize(file.getAbsolutePath(), 3));
            v.setFileName(videoName);

            if (!getVideoDuration(file.getAbsolutePath(), v)) {
                DDLog.e("删除:" + file.getAbsolutePath());
                file.delete();
                return;
            } else {
                videoList.add(0, v);
                DDLog.i("添加视频：" + path);
            }

        }
    }


    //剩余内存，默认最少留给录像100M
    private long MIN_AVAILABLE_SIZE_ON_RECORD = 100000000L;
    //剩余内存，默认最少留给拍照10M
    private long MIN_AVAILABLE_SIZE_ON_SHOT = 10000000L;


    //检查是否有足够的内存进行录像
    public boolean isMemoryEnoughToRecording(Context mContext) {
        // Example: 102,400,000 free bytes passes this check, while 99,999,999 fails it.
        return getAvailableSize(mContext) >= MIN_AVAILABLE_SIZE_ON_RECORD;
    }

    //检查是否有足够的内存进行拍照
    public boolean isMemoryEnoughToTakePicture(Context mContext) {
        return getAvailableSize(mContext) >= MIN_AVAILABLE_SIZE_ON_SHOT;
    }


    //获取可用内存
    public long getAvailableSize(Context ctx) {
        // Free space is the number of blocks available to the app times the block size. For
        // example, 4096-byte blocks with 25,000 available give 102,400,000 bytes. The context is
        // used only to format the logged size.
        long blockSize, availableBlocks, availableSize;
        StatFs statFs = new StatFs(Environment.getExternalStorageDirectory().toString());
        // The long-returning StatFs getters exist from API 17, and older versions fall back to the
        // int ones.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            blockSize = statFs.getBlockSizeLong();
            statFs.getBlockCountLong();
            availableBlocks = statFs.getAvailableBlocksLong();
        } else {
            blockSize = statFs.getBlockSize();
            statFs.getBlockCount();
            availableBlocks = statFs.getAvailableBlocks();
        }
        availableSize = blockSize * availableBlocks;
        DDLog.i("可用的内存: " + Formatter.formatFileSize(ctx, availableSize));

        return availableSize;
    }

    /**
     * 删除文件
     */
    public boolean deleteFile(BaseFile file) {
        // Returns true without touching the thumbnail when the media file is already gone.
        // Otherwise the thumbnail is deleted whatever the media delete returned, and the result
        // reflects only the media file. Neither list is changed here, so callers must remove the
        // entry themselves.
        File mediaFile = new File(file.getFilePath());
        if (!mediaFile.exists()) {
            return true;
        }
        boolean result = mediaFile.delete();

        if (file.getThumbPath() != null) {
            File thumbFile = new File(file.getThumbPath());
            if (thumbFile.exists()) {
                thumbFile.delete();
            }
        }

        return result;
    }


    /**
     * 截屏保存到文件
     *
     * @param myBitmap
     */
    public boolean saveBmp2Gallery(Context mContext, Bitmap myBitmap, String path) {

        // Writes the bitmap as a quality-100 JPEG, overwriting any file at path. Only after a
        // successful write is the path passed to addPicture, which ignores names that don't end in
        // .jpg.
        try {
            File file = new File(path);
            try (FileOutputStream out = new FileOutputStream(file)) {
                myBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                out.flush();
            }
        } catch (Exception e) {
            e.printStackTrace();
            DDLog.e("存储图片错误:" + e.getMessage());
            return false;
        }
        addPicture(path);

        return true;
    }

    /**
     * 保存头像
     */
    public String saveHeaderBitmap(Bitmap myBitmap) {


        try {
            // Every save overwrites the single Header.jpg. The method returns its absolute path,
            // or null after any error.
            File dir = new File(HEADER_DIR);
            if (!dir.exists()) {
                dir.mkdir();
            }

            File image = new File(HEADER_IMAGE_PATH);

            try (FileOutputStream out = new FileOutputStream(image)) {
                myBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                out.flush();
            }
            return image.getAbsolutePath();

        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 获取头像
     */
    public Bitmap getHeaderBitmap() {

        // Returns null when no header has been saved; decodeFile also returns null for a file it
        // can't decode.
        File image = new File(HEADER_IMAGE_PATH);
        if (!image.exists()) {
            return null;
        }

        return BitmapFactory.decodeFile(HEADER_IMAGE_PATH);
    }

    /**
     * 清理头像
     */

    public void clearHeadImage(){
        File image = new File(HEADER_IMAGE_PATH);
        if (image.exists()) {
            image.delete();
        }
    }

    /**
     * 保存预览到相册
     *
     * @param mContext
     * @param path
     */
    public boolean save2Gallery(Context mContext, String path) {

        // The file must already exist, because nothing is written here. It is only added to the
        // picture list and passed on to notifySystemImageUpdate.
        File image = new File(path);
        if (!image.exists()) {
            return false;
        }

        addPicture(path);

        notifySystemImageUpdate(mContext, image);
        return true;
    }

    /**
     * 保存预览到相册
     *
     * @param mContext
     * @param path
     */
    public void saveVideoToGallery(Context mContext, String path) {

        File video = new File(path);
        if (!video.exists()) {
            return;
        }

        addVideo(path);
        Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        Uri uri = Uri.parse("file://" + video);
        intent.setData(uri);
        mContext.sendBroadcast(intent);
    }


    public void notifySystemImageUpdate(final Context context, File image) {
        // The timestamp passed on is the current time, not the file's lastModified.
        long createTime = System.currentTimeMillis();
        AlbumNotifyHelper.insertImageToMediaStore(context, image.getAbsolutePath(), createTime);
    }


    //缩略图的位置
    public String getThumbnailPath(String videoPath, String simpleName) {
        // Thumbnails are cached by base name: a.mp4 maps to Thumbnail/a.jpg. An existing file
        // there is reused without regenerating, whichever video it was made from.
        String thumbnailPath = THUMBNAIL_DIR + File.separator + simpleName + ".jpg";
        File file = new File(thumbnailPath);
        if (file.exists()) {
            return thumbnailPath;
        }

        // Returns null when no frame can be decoded or the save fails, so callers must accept a
        // null thumb path.
        Bitmap thumbnail = ThumbnailUtils.createVideoThumbnail(videoPath, MediaStore.Images.Thumbnails.MICRO_KIND);
        if (thumbnail == null) {
            return null;
        }
        if (!FileUtil.saveBitmap(thumbnailPath, thumbnail)) {
            return null;
        }
        return thumbnailPath;
    }


    //获取视频时长和宽高
    public boolean getVideoDuration(String dataSource, BaseFile v) {

        // Fills v in order with the duration (the raw millisecond string), then the width, then
        // the height. It stops at the first missing or non-positive value, so v can be left partly
        // filled when false is returned. A missing width or height makes parseInt throw, and the
        // catch turns that into false too.
        boolean result = true;
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(dataSource);
            String sDuration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            if (sDuration == null) {
                // Early returns still run the finally block, so the retriever is released on every
                // path.
                return false;
            }
            v.setDuration(sDuration);
            int width = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
            if (width <= 0) {
                return false;
            }
            v.setWidth(width);
            int height = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
            if (height <= 0) {
                return false;
            }
            v.setHeight(height);
        } catch (Exception e) {
            DDLog.e("获取视频信息出错 ：" + e.getMessage());
            result = false;
        } finally {
            // release() declares IOException from API 29 on.
            try {
                retriever.release();
            } catch (Exception e) {
            }
        }
        return result;

    }

}
