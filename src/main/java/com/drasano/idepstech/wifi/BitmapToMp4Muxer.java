/*
 * Encodes queued bitmaps into an H.264 MP4 file with MediaCodec and MediaMuxer. startRecord calls
 * init, which rounds the size down to even numbers, configures and starts the encoder, and creates
 * the muxer. It then calls encode, which starts a thread that takes bitmaps from the bounded queue
 * filled by addBitmap, scales them, converts them to the YUV layout named by
 * GlobalState.supportFormat and queues them with wall-clock timestamps. After each queued buffer,
 * drainEncoder writes the ready output to the muxer, starting the muxer when the encoder reports
 * its format. endRecord runs finish, which makes the thread queue end of stream, waits for it,
 * then releases the codec and muxer.
 */
package com.drasano.idepstech.wifi;

import android.graphics.Bitmap;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.Build;
import android.util.Log;

import com.torrelin.baselib.config.GlobalState;
import com.torrelin.baselib.exceptions.ColorFormatNotSupportException;
import com.torrelin.baselib.listeners.OnRecordingStateListener;
import com.torrelin.baselib.utils.DDLog;
import com.drasano.yuv.YuvUtils;

import java.nio.ByteBuffer;
import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;

/*
* 录制位图到Mp4
* */
public class BitmapToMp4Muxer implements IRecorder {

    private final String TAG = "ddlog";
    private final String FORMAT = "video/avc";

    private int recordWidth;
    private int recordHeight;

    private MediaCodec mediaCodec;
    private MediaMuxer mediaMuxer;
    private YuvUtils yuvConverter;
    /**
     * Set by finish to ask the encode thread for the end-of-stream buffer; volatile because it is
     * written on the caller's thread and read on the encode thread.
     */
    private volatile boolean isEnd = false;
    private final int FPS = 25; //帧率
    /**
     * Microseconds the encode thread waits for a free input buffer before giving up for that pass.
     */
    final int TIMEOUT_USEC = 1500;
    /**
     * Track returned by addTrack once the encoder reports its output format; every sample is
     * written to it.
     */
    private int mTrackIndex;
    /**
     * Prevents a second format change from adding another track, and lets finish skip stopping a
     * muxer that never started.
     */
    private boolean mMuxerStarted;
    /**
     * Keeps the encode loop alive; the thread clears it after queuing end of stream, and finish
     * clears it again.
     */
    private volatile boolean isRunning;
    private Thread encodeThread;
    private OnRecordingStateListener recordingStateListener;
    private Bitmap tempBitmap;

    //线程安全队列
    private volatile Queue<Bitmap> frames = new LinkedBlockingQueue<Bitmap>();

    /**
     * Throws ColorFormatNotSupportException, after releasing the new codec, when the configured
     * YUV format maps to -1; the muxer is created only after this check passes.
     */
    private void init(String output, int width, int height) throws Exception {
        DDLog.i("录像分辨率:" + width + "x" + height);
        DDLog.i("录像yuv 格式:" + GlobalState.supportFormat.name());
        //保证宽和高都是偶数
        int yWidth = width;
        int yHeight = height;
        // Odd sizes lose one pixel, so 641x481 becomes 640x480, because 4:2:0 YUV halves the
        // chroma planes in both directions.
        if ((yWidth & 1) == 1) {
            yWidth--;
        }
        if ((yHeight & 1) == 1) {
            yHeight--;
        }
        // Bitmaps are scaled to the even size the encoder is given.
        recordWidth = yWidth;
        recordHeight = yHeight;

        mediaCodec = MediaCodec.createEncoderByType(FORMAT);
        int colorFormat = GlobalState.supportFormat.getFormat();
        if (colorFormat == -1) {
            mediaCodec.release();
            throw new ColorFormatNotSupportException("");
        }
        yuvConverter=new YuvUtils();



        mediaMuxer = new MediaMuxer(output, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);// 用于生成视频文件
        // A new muxer is not started yet, also when this instance recorded before.
        mMuxerStarted = false;
        MediaFormat mediaFormat = MediaFormat.createVideoFormat(FORMAT, yWidth, yHeight);
        mediaFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, colorFormat);
        // Five bits per pixel per second: 640x480 gives 1,536,000 bits per second.
        mediaFormat.setInteger(MediaFormat.KEY_BIT_RATE, yWidth * yHeight * 5);
        mediaFormat.setInteger(MediaFormat.KEY_FRAME_RATE, FPS);
        // Requests a key frame every second.
        mediaFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
        // No output surface and no crypto, because input arrives as byte buffers filled on the
        // encode thread.
        mediaCodec.configure(mediaFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        mediaCodec.start();
        Log.e(TAG, "初始化编码器 colorFormat :" + colorFormat);
    }


    @Override
    public void startRecord(String videoPath, int width, int height, OnRecordingStateListener listener) throws Exception {
        // init replaces these with the even-rounded size before encode starts the thread that
        // reads them.
        recordWidth = width;
        recordHeight = height;
        recordingStateListener = listener;
        init(videoPath, width, height);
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
    public void addYuvData(byte[] y, byte[] u, byte[] v, int width, int height) {

    }

    @Override
    public void endRecord() {
        finish();
    }



    @Override
    public int getRecordTime() {
        return 0;
    }


    /**
     * Must follow init, since the thread uses the codec and muxer that init creates.
     */
    public void encode() {
        // Set before the thread starts, so finish also ends a thread that has not run yet.
        isRunning = true;
        isEnd = false;
        encodeThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    ByteBuffer[] inputBuffers = null;
                    MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
                    // Up to and including Lollipop, the thread fetches the whole input buffer
                    // array once; later API levels fetch each buffer by index further down.
                    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP) {
                        inputBuffers = mediaCodec.getInputBuffers();
                    }
                    long startMs = System.currentTimeMillis();
                    long lastPtsUs = 0;
                    while (isRunning) {
                        byte[] yuv = null;
                        // Polls without waiting: with an empty queue and no end requested, a pass
                        // does nothing and the loop repeats.
                        if (frames.size() > 0) {
                            tempBitmap = frames.remove();
                            //宽高比设置不对，拉伸图像
                            if (tempBitmap.getWidth() != recordWidth || tempBitmap.getHeight() != recordHeight) {
                                tempBitmap = Bitmap.createScaledBitmap(tempBitmap, recordWidth, recordHeight, false);
                                DDLog.w("scale bitmap");
                            }

                            DDLog.w("bitmap:" + tempBitmap.getWidth() + "," + tempBitmap.getHeight());
                            long cur = System.currentTimeMillis();
                            // bitmapToYuv returns null on failure, and a null frame is not queued.
                            yuv = bitmapToYuv(tempBitmap);
                            DDLog.e("转换耗时:" + (System.currentTimeMillis() - cur));
                        }
                        // Once finish asks for the end, the end-of-stream buffer is queued even
                        // when no frame is waiting.
                        if (yuv != null || isEnd) {
                            // When no buffer frees up within TIMEOUT_USEC, this frame is dropped,
                            // because the next pass takes a new bitmap; a pending end request is
                            // retried on that next pass.
                            int inputBufferId = mediaCodec.dequeueInputBuffer(TIMEOUT_USEC);
                            if (inputBufferId >= 0) {
                                //时间戳按两帧之间的实际间隔累加
                                long nowMs = System.currentTimeMillis();
                                long elapsedUs = (nowMs - startMs) * 1000;
                                // Each timestamp adds the real gap since the previous queued
                                // buffer. Buffers queued 40 ms and then 80 ms after the thread
                                // started get 40000 and 80000 microseconds.
                                long ptsUs = lastPtsUs + elapsedUs;
                                lastPtsUs = ptsUs;
                                if (isEnd) {
                                    // A zero-length buffer that carries only the end-of-stream
                                    // flag; drainEncoder(true) then keeps reading until the
                                    // encoder emits its last buffer.
                                    mediaCodec.queueInputBuffer(inputBufferId, 0, 0, ptsUs, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                                    // Ends the loop after this pass, so nothing more is queued
                                    // after end of stream.
                                    isRunning = false;
                                    drainEncoder(true, bufferInfo);
                                } else {
                                    ByteBuffer inputBuffer = null;
                                    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP) {
                                        inputBuffer = inputBuffers[inputBufferId];
                                    } else {
                                        inputBuffer = mediaCodec.getInputBuffer(inputBufferId);
                                    }
                                    // clear resets position and limit so put writes from index 0;
                                    // the frame has to fit in the buffer's capacity.
                                    inputBuffer.clear();
                                    inputBuffer.put(yuv);
                                    mediaCodec.queueInputBuffer(inputBufferId, 0, yuv.length, ptsUs, 0);
                                    // Draining after every frame returns output buffers to the
                                    // codec and moves samples into the muxer as they appear.
                                    drainEncoder(false, bufferInfo);
                                }
                                // Moves the reference time only when a buffer was queued, so the
                                // wait of a failed dequeue counts toward the next timestamp.
                                startMs = nowMs;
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
     * Does nothing unless the thread is running; waits for the encoding thread to queue the end of
     * stream and drain the encoder before releasing the codec and muxer. The muxer is stopped only
     * if it started, because stopping an unstarted muxer throws.
     */
    public void finish() {
        if (isRunning) {
            isEnd = true;
            try {
                // Returns once the thread has drained end of stream, or at once if it already
                // stopped after an error.
                encodeThread.join();
            } catch (InterruptedException e) {
                // Restores the interrupt flag for the caller; cleanup then goes on without waiting
                // any longer.
                Thread.currentThread().interrupt();
            }
            // Cleared here as well, so a second finish call does nothing.
            isRunning = false;
            if (mediaCodec != null) {
                mediaCodec.stop();
                mediaCodec.release();
            }
            if (mediaMuxer != null) {
                try {
                    if (mMuxerStarted) {
                        mediaMuxer.stop();
                    }
                    mediaMuxer.release();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            Log.e(TAG, "record finish");
        }

    }

    /**
     * Reads encoder output until nothing is ready within 10 ms or, when endOfStream is true, until
     * the end-of-stream flag appears. Any exception is logged and swallowed here, so it never
     * reaches the encode thread's catch.
     */
    private void drainEncoder(boolean endOfStream, MediaCodec.BufferInfo bufferInfo) {
        try {
            ByteBuffer[] encoderOutputBuffers = null;

            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP) {
                encoderOutputBuffers = mediaCodec.getOutputBuffers();
            }
            while (true) {
                int outputBufferId = mediaCodec.dequeueOutputBuffer(bufferInfo, 10000);
                // Without end of stream, an empty output returns control to input feeding; with
                // it, the loop keeps asking until the final buffer arrives.
                if (outputBufferId == MediaCodec.INFO_TRY_AGAIN_LATER) {
                    if (endOfStream)
                        Log.e(TAG, "no output available, spinning to await EOS");
                    else
                        break;// out of while
                } else if (outputBufferId == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    // should happen before receiving buffers, and should only happen
                    // once
                    if (mMuxerStarted)
                        throw new RuntimeException("format changed twice");
                    // A track can only be added once the encoder's output format is known, and the
                    // muxer must start before any sample is written.
                    MediaFormat newFormat = mediaCodec.getOutputFormat();
                    mTrackIndex = mediaMuxer.addTrack(newFormat);
                    mediaMuxer.start();
                    mMuxerStarted = true;
                } else if (outputBufferId < 0) {
                    Log.e(TAG, "unexpected result from encoder.dequeueOutputBuffer: " + outputBufferId);
                } else { // outputBufferId >= 0
                    ByteBuffer outputBuffer = null;
                    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP) {
                        outputBuffer = encoderOutputBuffers[outputBufferId];
                    } else {
                        outputBuffer = mediaCodec.getOutputBuffer(outputBufferId);
                    }
                    if (outputBuffer == null) {
                        throw new RuntimeException("encoderOutputBuffer " + outputBufferId +
                                " was null");
                    }
                    // Codec config data already reached the muxer through the format given to
                    // addTrack, so its size is zeroed to keep it out of the samples.
                    if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                        Log.e(TAG, "ignoring BUFFER_FLAG_CODEC_CONFIG");
                        bufferInfo.size = 0;
                    }

                    if (bufferInfo.size != 0) {
                        if (!mMuxerStarted) {
                            throw new RuntimeException("muxer hasn't started");
                        }
                        // Restricts the buffer to the valid bytes that bufferInfo reports before
                        // writing.
                        outputBuffer.position(bufferInfo.offset);
                        outputBuffer.limit(bufferInfo.offset + bufferInfo.size);
                        try {
                            mediaMuxer.writeSampleData(mTrackIndex, outputBuffer, bufferInfo);

                        } catch (Exception e) {
                            // A failed write loses only this sample, and draining continues.
                            Log.e(TAG, "writeSampleData failed: " + e.getMessage());
                        }

                    }
                    // Every output buffer goes back to the codec, written or not, so the encoder
                    // does not run out of them.
                    mediaCodec.releaseOutputBuffer(outputBufferId, false);
                    if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        if (!endOfStream) {
                            Log.e(TAG, "reached end of stream unexpectedly");
                        } else {
                            Log.e(TAG, "end of stream reached");
                        }
                        break;
                    }
                }
            }


        } catch (Exception e) {
            Log.e(TAG, e.getMessage() + "");
        }
    }

    //位图转 YUV

    private byte[] bitmapToYuv(Bitmap bitmap) {
        try {
            // Copies the bitmap's raw pixel bytes and converts them with YuvUtils into the layout
            // GlobalState.supportFormat names. The output holds width*height luma bytes plus half
            // as many chroma bytes, so 640x480 gives 460800 bytes. Any exception yields null.
            ByteBuffer byteBuffer = ByteBuffer.allocate(bitmap.getByteCount());
            bitmap.copyPixelsToBuffer(byteBuffer);
            byte[] rgb = byteBuffer.array();
            byte[] yuv = new byte[bitmap.getWidth() * bitmap.getHeight() * 3 / 2];
            switch (GlobalState.supportFormat){
                case NV12:
                {
                    yuvConverter.rgbToNV12(rgb,bitmap.getWidth(),bitmap.getHeight(),yuv);
                }
                    break;
                case NV21:{
                    yuvConverter.rgbToNV21(rgb,bitmap.getWidth(),bitmap.getHeight(),yuv);
                }
                    break;
                case YUV420:{
                    yuvConverter.rgbToI420(rgb,bitmap.getWidth(),bitmap.getHeight(),yuv);
                }
                    break;
                case YV12:{
                    yuvConverter.rgbToYV12(rgb,bitmap.getWidth(),bitmap.getHeight(),yuv);
                }
                    break;
            }
            return yuv;
        } catch (Exception e) {
            return null;
        }
    }

    //获取yuv 格式枚举参数
    private int getYuvType() {
        // Maps the configured format to an integer: YUV420 gives 0, NV21 1, NV12 2 and YV12 3; any
        // other value gives 0.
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

}
