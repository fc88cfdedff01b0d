/*
 * Records an H.264 ("video/avc") MP4 from YUV 4:2:0 frames that callers push in as separate Y, U
 * and V planes. startRecord runs init, which makes the frame size even, configures the encoder and
 * creates the muxer, and then encode, which starts one background thread. That thread takes queued
 * frames, converts them to the encoder's color format (scaling when the size differs), feeds them
 * to MediaCodec and drains its output into MediaMuxer. endRecord calls finish, which sets isEnd,
 * waits for the thread to queue end of stream and drain, then releases both objects. The frame
 * queues and the isRunning and isEnd flags are shared between the caller's thread and the encoder
 * thread.
 */
package com.drasano.idepstech.wifi;

import android.graphics.Bitmap;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.util.Log;

import com.torrelin.baselib.config.GlobalState;
import com.torrelin.baselib.exceptions.ColorFormatNotSupportException;
import com.torrelin.baselib.listeners.OnRecordingStateListener;
import com.torrelin.baselib.utils.DDLog;
import com.drasano.ffmpeg.NativeRecorder;
import com.drasano.idepstech.utils.YuvTransformer;
import com.drasano.yuv.YuvUtils;

import java.nio.ByteBuffer;
import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Mp4 录像录制
 */
public class YuvToMp4Muxer implements IRecorder {

    private final String TAG = "ddlog";

    // 格式
    private final String FORMAT = "video/avc";

    //编码器
    private MediaCodec mediaCodec;

    //混合器
    private MediaMuxer mediaMuxer;

    /**
     * Set by addTrack when the encoder first reports its output format, and passed to every
     * writeSampleData call.
     */
    private int mTrackIndex;

    /**
     * The muxer only accepts samples after start, which drainEncoder calls on the format change;
     * finish reads this flag to decide whether stop may be called before release.
     */
    private boolean mMuxerStarted;

    //视频宽高
    private int yuvWidth, yuvHeight;

    //记录宽高
    private int recordWidth, recordHeight;

    /**
     * Read only by bitmapToYuv, which converts RGBA bytes into the current YUV layout.
     */
    private YuvUtils yuvConverter;

    // 是否结束
    private volatile boolean isEnd = false;
    // 帧率
    private final int FPS = 25;

    // 编码超时时间
    final int TIMEOUT_USEC = 1500;

    //录制状态监听
    private OnRecordingStateListener recordingStateListener;

    //Bitmap存储
    private volatile Queue<Bitmap> frames = new LinkedBlockingQueue<>();

    //YUV数据存储
    private byte[][] tempYuv;
    /**
     * Each entry holds the Y, U and V planes of one frame; addYuvData keeps at most 5 pending, and
     * the encoder thread removes them in order.
     */
    private volatile Queue<byte[][]> yuvFrames = new LinkedBlockingQueue<>();
    // The width and height of each queued frame, in the same order.
    private volatile Queue<int[]> yuvSizes = new LinkedBlockingQueue<>();

    /**
     * Keeps the encoder loop going; it is cleared by the thread after it queues end of stream, and
     * by finish after the join.
     */
    private volatile boolean isRunning;
    private Thread encodeThread;

    //录制时间
    private int recordTime = 0;


    /**
     * Any exception thrown here reaches startRecord's caller, and encode is then never started.
     */
    private void init(String path, int recWidth, int recHeight) throws Exception {

        DDLog.i("录像分辨率:" + recWidth + "x" + recHeight);
        DDLog.i("录像yuv 格式:" + GlobalState.supportFormat.name());

        //宽高必须是偶数
        if ((recWidth & 1) == 1) {
            // Odd sizes lose one pixel, so 641 becomes 640; 4:2:0 chroma planes cover 2x2 blocks,
            // so they need even sizes.
            recWidth--;
        }
        if ((recHeight & 1) == 1) {
            recHeight--;
        }
        // Frames are scaled to the even size the encoder is given.
        recordWidth = recWidth;
        recordHeight = recHeight;

        //获取编码器
        mediaCodec = MediaCodec.createEncoderByType(FORMAT);

        // A format code of -1 counts as unsupported; the codec is released before throwing because
        // the muxer does not exist yet and nothing else would release it.
        int colorFormat = GlobalState.supportFormat.getFormat();
        if (colorFormat == -1) {
            mediaCodec.release();
            throw new ColorFormatNotSupportException("");
        }

        //yuv转化器
        yuvConverter = new YuvUtils();

        //混合器
        mediaMuxer = new MediaMuxer(path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        // A new muxer is not started yet, also when this instance recorded before.
        mMuxerStarted = false;

        //设置视频格式
        MediaFormat videoFormat = MediaFormat.createVideoFormat(FORMAT, recWidth, recHeight);
        videoFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, colorFormat);
        // Five bits per pixel each second, so 1280x720 gives 4,608,000 bits/s.
        videoFormat.setInteger(MediaFormat.KEY_BIT_RATE, recWidth * recHeight * 5);
        videoFormat.setInteger(MediaFormat.KEY_FRAME_RATE, FPS);
        // Asks for one key frame every second.
        videoFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);

        mediaCodec.configure(videoFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        mediaCodec.start();

        Log.e(TAG, "初始化编码器 colorFormat :" + colorFormat);
    }


    /**
     * The size stored here is replaced by init's even values before any frame is encoded.
     */
    @Override
    public void startRecord(String savePath, int width, int height, OnRecordingStateListener listener) throws Exception {
        this.recordWidth = width;
        this.recordHeight = height;
        this.recordingStateListener = listener;
        this.recordTime = 0;

        init(savePath, width, height);
        encode();
    }

    @Override
    public synchronized void addBitmap(Bitmap bitmap) {
        try {
            if (frames.size() < 5) {
                frames.add(bitmap);
            }
        } catch (Exception e) {
            DDLog.e("添加图片错误；" + e.getMessage());
        }

    }

    @Override
    public void addYuvData(byte[] yData, byte[] uData, byte[] vData, int width, int height) {
        // Once 5 frames are pending, new frames are dropped, so a slow encoder lowers the frame
        // rate rather than growing memory.
        try {
            // Each frame's size is queued with it, so frames queued before the stream's size
            // changed are still read at their own size.
            if (yuvFrames.size() < 5) {
                yuvSizes.add(new int[]{width, height});
                yuvFrames.add(new byte[][]{yData, uData, vData});
            }
        } catch (Exception e) {

        }
    }

    @Override
    public void endRecord() {
        finish();
    }

    /**
     * Must run after init: the thread uses mediaCodec and mediaMuxer without checking them.
     */
    public void encode() {
        // Set before the thread starts, so finish also ends a thread that has not run yet.
        isRunning = true;
        isEnd = false;
        encodeThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
                    ByteBuffer[] inputBuffers = null;
                    // Up to Lollipop the codec's buffer array is read once here; newer versions
                    // get each buffer by index below.
                    if (android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.LOLLIPOP) {
                        inputBuffers = mediaCodec.getInputBuffers();
                    }
                    long nowTime = System.nanoTime();

                    if (recordingStateListener != null) {
                        recordingStateListener.OnRecordStart();
                    }

                    while (isRunning) {
                        byte[] yuv = null;
                        if (yuvFrames.size() > 0) {
                            tempYuv = yuvFrames.remove();
                            int[] size = yuvSizes.remove();
                            yuvWidth = size[0];
                            yuvHeight = size[1];
                            long t = System.currentTimeMillis();
                            // A frame already at the record size is converted straight to the
                            // encoder's layout. Otherwise it is first converted to I420, then
                            // scaled natively into a new buffer of recordWidth*recordHeight*3/2
                            // bytes. For example, a 1280x720 frame recorded at 640x480 is scaled
                            // into 460,800 bytes.
                            if (yuvWidth == recordWidth && yuvHeight == recordHeight) {
                                yuv = YuvTransformer.yuv420To(tempYuv[0], tempYuv[1], tempYuv[2], yuvWidth, yuvHeight, GlobalState.supportFormat);
                            } else {
                                byte[] temp = YuvTransformer.yuv420To(tempYuv[0], tempYuv[1], tempYuv[2], yuvWidth, yuvHeight, GlobalState.YUV_FORMAT.YUV420);
                                yuv = new byte[recordWidth * recordHeight * 3 / 2];
                                DDLog.w("开始转换");
                                NativeRecorder.yuvScale(temp, yuvWidth, yuvHeight, yuv, recordWidth, recordHeight, getYuvType());

                                DDLog.e("转换Yuv耗时:" + (System.currentTimeMillis() - t));
                            }
                        }

                        // Once finish asks for the end and the queue is empty, no frame (null)
                        // follows: the end-of-stream buffer is queued instead.
                        if (yuv != null || isEnd) {
                            // Waits up to 1.5 ms for an input buffer; if none is free, the
                            // converted frame is not retried. At the end of stream the next pass
                            // tries again, because isEnd stays set.
                            int inputBufferIndex = mediaCodec.dequeueInputBuffer(TIMEOUT_USEC);
                            if (inputBufferIndex >= 0) {
                                // Time since the thread started, in microseconds: 2.5 s elapsed is
                                // 2,500,000,000 ns, giving a pts of 2,500,000 and a recordTime of
                                // 2 seconds.
                                long pts = (System.nanoTime() - nowTime) / 1000;
                                recordTime = (int) (pts / 1000 / 1000);
                                if (recordingStateListener != null) {
                                    recordingStateListener.OnRecordProgress(recordTime);
                                }
                                if (yuv == null) {
                                    // An empty buffer carrying the end-of-stream flag;
                                    // drainEncoder(true) then loops until the encoder passes that
                                    // flag back out.
                                    mediaCodec.queueInputBuffer(inputBufferIndex, 0, 0, pts, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                                    isRunning = false;
                                    drainEncoder(true, bufferInfo);
                                } else {
                                    ByteBuffer inputBuffer = null;
                                    if (android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.LOLLIPOP) {
                                        inputBuffer = inputBuffers[inputBufferIndex];
                                    } else {
                                        inputBuffer = mediaCodec.getInputBuffer(inputBufferIndex);
                                    }
                                    // clear resets the position to 0 so the frame fills the buffer
                                    // from its start; a frame larger than the buffer makes put
                                    // throw, which ends the thread through the catch below.
                                    inputBuffer.clear();
                                    inputBuffer.put(yuv);
                                    mediaCodec.queueInputBuffer(inputBufferIndex, 0, yuv.length, pts, 0);
                                    // Draining after each input stops encoded output from piling
                                    // up while input buffers are still handed out.
                                    drainEncoder(false, bufferInfo);
                                }
                            } else {
                                DDLog.e("input buffer not available");
                            }
                        }
                    }

                } catch (Exception e) {
                    DDLog.w("编码错误:" + e.getMessage());
                    // The recording cannot go on: the caller is told, and its endRecord releases
                    // the codec and muxer.
                    if (recordingStateListener != null) {
                        recordingStateListener.onError(e.getMessage() != null ? e.getMessage() : e.toString());
                    }
                }
            }
        });
        encodeThread.start();
    }


    /**
     * This only acts while running. It waits for the encoder thread to queue the end of stream and
     * drain the encoder, releases the codec and muxer and resets the reported time to 0.
     */
    public void finish() {
        if (isRunning) {
            isEnd = true;
            try {
                // Waits until the thread has written the end of stream, or has stopped on an
                // error.
                encodeThread.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            // Cleared here too because a thread that stopped on an exception leaves isRunning set.
            isRunning = false;
            if (mediaCodec != null) {
                mediaCodec.stop();
                mediaCodec.release();
            }
            if (mediaMuxer != null) {
                try {
                    // Only a started muxer may be stopped; a recording that ended before the first
                    // format change only releases it.
                    if (mMuxerStarted) {
                        mediaMuxer.stop();
                    }
                    mediaMuxer.release();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            recordTime = 0;
            Log.e(TAG, "record finish");
        }

    }

    /**
     * With endOfStream false it returns as soon as no output is ready within 10 ms; with true it
     * keeps polling until the end-of-stream flag comes out. Any exception is logged here and does
     * not reach the encoder thread's catch.
     */
    private void drainEncoder(boolean endOfStream, MediaCodec.BufferInfo bufferInfo) {
        try {
            ByteBuffer[] encoderOutputBuffers = null;
            if (android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.LOLLIPOP) {
                encoderOutputBuffers = mediaCodec.getOutputBuffers();
            }
            while (true) {
                int encoderIndex = mediaCodec.dequeueOutputBuffer(bufferInfo, 10000);
                if (encoderIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
                    if (!endOfStream) {
                        break;
                    } else {
                        Log.e(TAG, "no output available, spinning to await EOS");
                    }
                } else if (encoderIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    // The track is added and the muxer started only once, on the first format
                    // change.
                    if (mMuxerStarted) {
                        throw new RuntimeException("format changed twice");
                    }
                    MediaFormat newFormat = mediaCodec.getOutputFormat();
                    mTrackIndex = mediaMuxer.addTrack(newFormat);
                    mediaMuxer.start();
                    mMuxerStarted = true;
                } else if (encoderIndex < 0) {
                    Log.e(TAG, "unexpected result from encoder.dequeueOutputBuffer: " + encoderIndex);
                } else {
                    ByteBuffer encoderOutputBuffer = null;
                    if (android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.LOLLIPOP) {
                        encoderOutputBuffer = encoderOutputBuffers[encoderIndex];
                    } else {
                        encoderOutputBuffer = mediaCodec.getOutputBuffer(encoderIndex);
                    }
                    if (encoderOutputBuffer == null) {
                        throw new RuntimeException("encoderOutputBuffer " + encoderIndex + " was null");
                    }
                    // Codec config data is not written as a sample; the muxer takes it from the
                    // track format added above.
                    if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                        Log.e(TAG, "ignoring BUFFER_FLAG_CODEC_CONFIG");
                        bufferInfo.size = 0;
                    }
                    if (bufferInfo.size != 0) {
                        if (!mMuxerStarted) {
                            throw new RuntimeException("muxer hasn't started");
                        }
                        // Narrows the buffer to the valid bytes the encoder reported before
                        // writing them.
                        encoderOutputBuffer.position(bufferInfo.offset);
                        encoderOutputBuffer.limit(bufferInfo.offset + bufferInfo.size);
                        try {
                            mediaMuxer.writeSampleData(mTrackIndex, encoderOutputBuffer, bufferInfo);
                        } catch (Exception e) {
                            Log.e(TAG, "writeSampleData failed: " + e.getMessage());
                        }
                    }
                    // Each output buffer goes back to the codec, even when nothing was written, so
                    // the encoder can keep producing output.
                    mediaCodec.releaseOutputBuffer(encoderIndex, false);
                    if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        if (!endOfStream) {
                            Log.e(TAG, "reached end of stream unexpectedly");
                            break;
                        } else {
                            Log.e(TAG, "end of stream reached");
                            break;
                        }

                    }
                }
            }

        } catch (Exception e) {
            Log.e(TAG, "" + e.getMessage());
        }
    }

    /**
     * Copies the bitmap's raw pixel bytes and converts them into the current format's layout, with
     * width*height*3/2 output bytes (a 4x2 bitmap gives 12). A format with no case here returns an
     * all-zero array, and any exception returns null.
     */
    private byte[] bitmapToYuv(Bitmap mBitmap) {
        try {
            ByteBuffer buffer = ByteBuffer.allocate(mBitmap.getByteCount());
            mBitmap.copyPixelsToBuffer(buffer);
            byte[] rgba = buffer.array();
            byte[] yuv = new byte[(mBitmap.getWidth() * mBitmap.getHeight()) * 3 / 2];
            switch (GlobalState.supportFormat) {
                case NV12:
                    yuvConverter.rgbToNV12(rgba, mBitmap.getWidth(), mBitmap.getHeight(), yuv);
                    break;
                case NV21:
                    yuvConverter.rgbToNV21(rgba, mBitmap.getWidth(), mBitmap.getHeight(), yuv);
                    break;
                case YUV420:
                    yuvConverter.rgbToI420(rgba, mBitmap.getWidth(), mBitmap.getHeight(), yuv);
                    break;
                case YV12:
                    yuvConverter.rgbToYV12(rgba, mBitmap.getWidth(), mBitmap.getHeight(), yuv);
                    break;
            }

            return yuv;
        } catch (Exception e) {
            return null;
        }
    }

    // yuv type code expected by NativeRecorder.yuvScale
    private int getYuvType() {
        // Maps the current format to the code yuvScale takes for its output layout; a format with
        // no case here falls back to 0, the same as YUV420.
        switch (GlobalState.supportFormat) {
            case NV12:
                return 2;
            case NV21:
                return 1;
            case YUV420:
                return 0;
            case YV12:
                return 3;
        }
        return 0;
    }

    /**
     * Whole seconds since the encoder thread started, updated only when an input buffer is
     * obtained; startRecord and finish set it to 0.
     */
    @Override
    public int getRecordTime() {
        return recordTime;
    }
}
