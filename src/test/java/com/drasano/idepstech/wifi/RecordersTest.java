/*
 * Tests each video recorder through the calls its users make: start a file, hand in YUV planes or
 * bitmaps until the file has bytes, then end it. The tests also cover how sizes are chosen when
 * the encoder cannot take the size asked for, frames handed in after the end, a second recording
 * on the same object, and recording pictures that the native player decodes. Recording events
 * reach the shared listener, which appends them as strings to events, and the assertions read that
 * list. awaitWritten and awaitProgress poll for up to five seconds. assertVideo counts a file as a
 * video only when FileManager reads its duration and size.
 */
package com.drasano.idepstech.wifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.drasano.ffmpeg.NativePlayer;
import com.drasano.idepstech.PreviewManager;
import com.drasano.idepstech.bean.BaseFile;
import com.drasano.idepstech.utils.FileManager;
import com.serenegiant.usb.Size;
import com.torrelin.baselib.config.GlobalState;
import com.torrelin.baselib.config.UsbDeviceConfig;
import com.torrelin.baselib.listeners.OnRecordingStateListener;
import com.tortenia.ffmpegLib.Mp4Muxer1;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The recorders on the stand-in phone's encoder and muxer, each through the calls its users
 * make; a video counts as written when the app's own check (FileManager.getVideoDuration) reads
 * its duration and size.
 */
@RunWith(RobolectricTestRunner.class)
public class RecordersTest {

    /**
     * All recordings go into the "videos" folder of the app's external cache. Each test that
     * writes there creates the folder first.
     */
    private final File dir = new File(RuntimeEnvironment.getApplication().getExternalCacheDir(), "videos");
    /**
     * A copy-on-write list lets the listener add events while the test thread reads them in
     * awaitProgress.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();
    /**
     * Each callback except the start callback leaves a string in events. The error callback stores
     * "error " followed by its message.
     */
    private final OnRecordingStateListener listener = new OnRecordingStateListener() {
        @Override
        public void OnRecordStart() {
        }

        @Override
        public void OnRecordEnd() {
            events.add("end");
        }

        @Override
        public void OnRecordProgress(int secondPassed) {
            events.add("progress");
        }

        @Override
        public void onRecordResolutionChanged() {
            events.add("resolution changed");
        }

        @Override
        public void onError(String error) {
            events.add("error " + error);
        }
    };

    @Test
    public void eachRecorderWritesAVideo() throws Exception {
        dir.mkdirs();
        final Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);

        final RecordManager recordManager = new RecordManager();
        recordManager.setType(GlobalState.TYPE_USB);
        // The luma plane is 64 × 48 = 3072 bytes, and each chroma plane is 64 × 12 = 768 bytes,
        // which equals 32 × 24, a quarter of the luma area.
        String path = record(recordManager, 64, 48, () -> recordManager.addYuvData(new byte[64 * 48], new byte[64 * 12], new byte[64 * 12], 64, 48));
        assertVideo(path, 64, 48);
        assertTrue(events.contains("end"));

        final BitmapRecorder bitmapRecorder = new BitmapRecorder();
        assertVideo(record(bitmapRecorder, 64, 48, () -> bitmapRecorder.addBitmap(bitmap)), 64, 48);

        final BitmapToMp4Muxer bitmapMuxer = new BitmapToMp4Muxer();
        assertVideo(record(bitmapMuxer, 64, 48, () -> bitmapMuxer.addBitmap(bitmap)), 64, 48);

        // Scales the 64x48 frames to the size asked for.
        final NativeYuvToMp4Muxer nativeMuxer = new NativeYuvToMp4Muxer();
        assertVideo(record(nativeMuxer, 32, 24, () -> nativeMuxer.addYuvData(new byte[64 * 48], new byte[64 * 12], new byte[64 * 12], 64, 48)), 32, 24);

        // Records the pictures the native decoder decodes.
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // A JPEG of the blue bitmap is handed to the native decoder, so the Mp4Muxer1 below has a
        // decoded picture to record.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        NativePlayer.decodeJpeg(jpeg.toByteArray());
        Mp4Muxer1 decoderMuxer = new Mp4Muxer1();
        File file = new File(dir, "decoder.mp4");
        decoderMuxer.startRecord(file.getPath(), 64, 48);
        // No frames are handed in here, because this muxer takes its pictures from the decoder.
        awaitWritten(file, () -> { });
        // Its sample times follow the clock: over a second recorded lasts over a second.
        Thread.sleep(1100);
        decoderMuxer.stop();
        // A duration that formats as "00:00" would mean the samples were not timed by the clock.
        assertNotEquals("00:00", assertVideo(file.getPath(), 64, 48).getDurationFormatStr());
    }

    @Test
    public void sizeTheEncoderCannotTakeFallsBackOrIsRefused() throws Exception {
        PreviewManager manager = PreviewManager.getInstance();
        manager.init(RuntimeEnvironment.getApplication());
        // A USB camera offering these sizes; the phone's encoder takes at most 1920x1080.
        GlobalState.usbDeviceConfig = new UsbDeviceConfig(new ArrayList<>(Arrays.asList(new Size(6, 640, 480), new Size(6, 320, 240))));
        int videos = FileManager.getInstance().getVideoList().size();
        // The requested 2560x1440 is above 1920x1080, so the recorder falls back to a camera size.
        // It reports "resolution changed" before startRecord returns.
        manager.startRecord(GlobalState.TYPE_USB, 2560, 1440, listener);
        assertEquals(Arrays.asList("resolution changed"), events);
        // Frames still arrive at 2560x1440. Each chroma plane is 1280 × 720, a quarter of the luma
        // area.
        awaitProgress(() -> manager.onPreviewData(new byte[2560 * 1440], new byte[1280 * 720], new byte[1280 * 720], 2560, 1440, true));
        manager.stopRecord();
        assertEquals(videos + 1, FileManager.getInstance().getVideoList().size());
        // The newest video is expected at index 0 of the list.
        BaseFile video = FileManager.getInstance().getVideoList().get(0);
        assertEquals(640, video.getWidth());
        // The file is 640x480, which is the camera size that UsbDeviceConfig.getFirstSize picks
        // from 320x240 and 640x480.
        assertEquals(480, video.getHeight());

        // A Wi-Fi size with no camera list to fall back on cannot be recorded.
        GlobalState.wifiDeviceConfig = null;
        events.clear();
        manager.startRecord(GlobalState.TYPE_WIFI, 2560, 1440, listener);
        // Without a Wi-Fi config, startRecord reports the error and does not start recording.
        assertEquals(Arrays.asList("error not support"), events);
        assertFalse(manager.isRecord());
    }

    @Test
    public void oddSizesAreRecordedAtTheEvenSizeBelow() throws Exception {
        dir.mkdirs();
        // The luma plane is 65 × 49 = 3185 bytes. Each chroma plane is 3185 / 4 = 796 bytes after
        // integer division.
        final byte[] y = new byte[65 * 49], uv = new byte[65 * 49 / 4];
        final YuvToMp4Muxer yuvMuxer = new YuvToMp4Muxer();
        String path = record(yuvMuxer, 65, 49, () -> yuvMuxer.addYuvData(y, uv, uv, 65, 49));
        assertVideo(path, 64, 48);
        // The stand-in encoder passes frames through: each sample must be one 64x48 frame.
        assertEquals(0, new File(path).length() % (64 * 48 * 3 / 2));

        final Bitmap bitmap = Bitmap.createBitmap(65, 49, Bitmap.Config.ARGB_8888);
        final BitmapToMp4Muxer bitmapMuxer = new BitmapToMp4Muxer();
        path = record(bitmapMuxer, 65, 49, () -> bitmapMuxer.addBitmap(bitmap));
        assertVideo(path, 64, 48);
        assertEquals(0, new File(path).length() % (64 * 48 * 3 / 2));
    }

    @Test
    public void endRecordRightAfterStartEndsTheEncoder() throws Exception {
        dir.mkdirs();
        YuvToMp4Muxer muxer = new YuvToMp4Muxer();
        // endRecord is called before any frame has been handed in.
        muxer.startRecord(new File(dir, "short.mp4").getPath(), 64, 48, listener);
        muxer.endRecord();
        // Ending drains the encoder to its end of stream.
        assertTrue(ShadowLog.getLogsForTag("ddlog").stream().anyMatch(log -> log.msg.equals("end of stream reached")));
        events.clear();
        // Frames handed in later must not be encoded into a file that was ended.
        for (int i = 0; i < 10; i++) {
            muxer.addYuvData(new byte[64 * 48], new byte[64 * 12], new byte[64 * 12], 64, 48);
            // The 20 ms pauses give the encoder time to process a frame, if it were going to.
            Thread.sleep(20);
        }
        assertFalse(events.contains("progress"));
    }

    @Test
    public void bitmapRecordersEndedRightAfterStartEnd() throws Exception {
        dir.mkdirs();
        File file = new File(dir, "bitmapShort.mp4");
        BitmapToMp4Muxer muxer = new BitmapToMp4Muxer();
        muxer.startRecord(file.getPath(), 64, 48, listener);
        muxer.endRecord();
        // Ending drains the encoder to its end of stream.
        assertTrue(ShadowLog.getLogsForTag("ddlog").stream().anyMatch(log -> log.msg.equals("end of stream reached")));
        // Frames handed in later must not be encoded into a file that was ended.
        for (int i = 0; i < 10; i++) {
            muxer.addBitmap(Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888));
            Thread.sleep(20);
        }
        // The ended file stays empty even after ten more bitmaps.
        assertEquals(0, file.length());

        final BitmapRecorder recorder = new BitmapRecorder();
        // The start and end calls run on their own thread. If endRecord hangs, the thread is still
        // alive after the 5 s join and the test fails instead of blocking forever.
        Thread record = new Thread(() -> {
            try {
                recorder.startRecord(new File(dir, "recorderShort.mp4").getPath(), 64, 48, listener);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            recorder.endRecord();
        });
        record.start();
        record.join(5000);
        assertFalse("endRecord did not return", record.isAlive());
    }

    @Test
    public void aMuxerRecordsASecondVideo() throws Exception {
        dir.mkdirs();
        final YuvToMp4Muxer yuvMuxer = new YuvToMp4Muxer();
        Runnable yuv = () -> yuvMuxer.addYuvData(new byte[64 * 48], new byte[64 * 12], new byte[64 * 12], 64, 48);
        record(yuvMuxer, 64, 48, yuv);
        // The same object records again after endRecord. Both runs write to the same file, named
        // after the class, so the second run overwrites the first.
        assertVideo(record(yuvMuxer, 64, 48, yuv), 64, 48);
        final Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        final BitmapToMp4Muxer bitmapMuxer = new BitmapToMp4Muxer();
        record(bitmapMuxer, 64, 48, () -> bitmapMuxer.addBitmap(bitmap));
        assertVideo(record(bitmapMuxer, 64, 48, () -> bitmapMuxer.addBitmap(bitmap)), 64, 48);
    }

    @Test
    public void decoderRecordingWritesFramesAsTheEncoderTakesThem() throws Exception {
        dir.mkdirs();
        // The camera streams one 65x49 picture: U planes 200, V planes 50.
        byte[] frame = new byte[65 * 49 * 3 / 2];
        Arrays.fill(frame, 65 * 49, 65 * 49 + 796, (byte) 200);
        Arrays.fill(frame, 65 * 49 + 796, frame.length, (byte) 50);
        try (ServerSocket server = new ServerSocket(0)) {
            // The player connects to the local server as if it were the camera, and decodes what
            // the server sends.
            Thread player = new Thread(() -> NativePlayer.startPlay("tcp://127.0.0.1:" + server.getLocalPort() + "/live"));
            player.start();
            try (Socket camera = server.accept(); DataOutputStream out = new DataOutputStream(camera.getOutputStream())) {
                // The server sends the width and height as 4-byte ints, then one frame. Closing
                // the socket ends the stream, so player.join returns.
                out.writeInt(65);
                out.writeInt(49);
                out.write(frame);
            }
            player.join();
        }
        Mp4Muxer1 muxer = new Mp4Muxer1();
        File file = new File(dir, "decoder.mp4");
        // The muxer is asked for 65x49, but the frames it writes must come out at 64x48.
        muxer.startRecord(file.getPath(), 65, 49);
        awaitWritten(file, () -> { });
        muxer.stop();
        // Stopping drains the encoder to its end of stream.
        assertTrue(ShadowLog.getLogsForTag("ddlog").stream().anyMatch(log -> log.msg.equals("end of stream reached")));
        // The stand-in encoder passes frames through: 64x48 ones, chroma interleaved as configured (NV12).
        byte[] video = Files.readAllBytes(file.toPath());
        // In the first chroma bytes, 200 (U) sits directly before 50 (V), so the planes are
        // interleaved.
        assertEquals(0, video.length % (64 * 48 * 3 / 2));
        assertEquals(200, video[64 * 48] & 0xFF);
        assertEquals(50, video[64 * 48 + 1] & 0xFF);

        // Stopped as soon as it starts, it records nothing.
        muxer = new Mp4Muxer1();
        muxer.startRecord(file.getPath(), 64, 48);
        muxer.stop();
        Thread.sleep(300);
        // A muxer stopped right after it starts leaves the file empty, even 300 ms later.
        assertEquals(0, file.length());
    }

    /** Starts, hands in frames until the muxer has written some, and ends; returns the file. */
    private String record(IRecorder recorder, int width, int height, Runnable addFrame) throws Exception {
        // The file is named after the recorder's class, so each recorder type writes its own file
        // and a reused recorder overwrites its earlier one.
        File file = new File(dir, recorder.getClass().getSimpleName() + ".mp4");
        recorder.startRecord(file.getPath(), width, height, listener);
        awaitWritten(file, addFrame);
        recorder.endRecord();
        return file.getPath();
    }

    /**
     * This hands in one frame every 20 ms until the file has any bytes. It fails once five seconds
     * have passed.
     */
    private static void awaitWritten(File file, Runnable addFrame) throws Exception {
        long end = System.currentTimeMillis() + 5000;
        while (file.length() == 0) {
            assertTrue("nothing written to " + file, System.currentTimeMillis() < end);
            addFrame.run();
            Thread.sleep(20);
        }
    }

    /**
     * This works like awaitWritten, but waits until the listener has reported progress at least
     * once.
     */
    private void awaitProgress(Runnable addFrame) throws Exception {
        long end = System.currentTimeMillis() + 5000;
        while (!events.contains("progress")) {
            assertTrue("no frame encoded", System.currentTimeMillis() < end);
            addFrame.run();
            Thread.sleep(20);
        }
    }

    private static BaseFile assertVideo(String path, int width, int height) {
        BaseFile video = new BaseFile();
        // getVideoDuration must succeed and fill in the size that the assertions below compare.
        assertTrue(path, FileManager.getInstance().getVideoDuration(path, video));
        assertEquals(width, video.getWidth());
        assertEquals(height, video.getHeight());
        return video;
    }
}
