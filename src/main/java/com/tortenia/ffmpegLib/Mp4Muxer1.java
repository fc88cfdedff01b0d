/*
 * Encodes raw frames taken from the native decoder into an H.264 track written to an MP4 file. A
 * producer thread polls ffmpegWrapper for decoded frames, repacks their planes into the encoder's
 * input layout and adds them to the yuvData queue. A second thread takes frames from that queue,
 * feeds them to MediaCodec with wall-clock timestamps, and moves the output through drainEncoder
 * into the MediaMuxer. drainEncoder starts the muxer when the first output format arrives. The
 * flags isRecord, isRunning and isEnd, together with the queue, are shared between the caller and
 * the two threads. init must run before encode and start, and stop ends recording by blocking in
 * finish until the encoder has drained to end of stream.
 */
package com.tortenia.ffmpegLib;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;

public class Mp4Muxer1 {

    private final String TAG = "ddlog";

    private final String FORMAT = MediaFormat.MIMETYPE_VIDEO_AVC;

    /**
     * These four constants serve as switch cases in the producer. colorFormat selects one of them
     * for both the encoder configuration and the byte layout of queued frames.
     */
    private final int FORMAT_NV12 = MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar;

    private final int FORMAT_NV21 = MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedSemiPlanar;

    private final int FORMAT_YV12 = MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedPlanar;

    private final int FORMAT_YUV420P = MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar;

    /**
     * Keeps the encode loop alive. encode sets it, and it is cleared when end of stream is queued
     * or by finish. It is volatile because it is written and read from different threads.
     */
    private volatile boolean isRunning;
    private Thread encodeThread;

    private MediaCodec mediaCodec;

    private MediaMuxer mediaMuxer;


    private boolean mMuxerStarted;

    private int mTrackIndex;
    /**
     * Set by finish. Once the queue is empty, it tells the encode loop to queue an end-of-stream
     * input instead of spinning.
     */
    private volatile boolean isEnd = false;
    private byte[] data;
    private final int FPS = 14;
    /**
     * Timeout in microseconds passed to dequeueInputBuffer.
     */
    final int TIMEOUT_USEC = 1500; //1.5ms
    /**
     * Nothing in the class reassigns this, so init configures the encoder for NV12 and the
     * producer always takes the NV12 branch.
     */
    private int colorFormat = FORMAT_NV12;

    /**
     * Hands frames from the producer thread to the encode thread. LinkedBlockingQueue is
     * thread-safe and unbounded, so add never blocks and frames pile up if encoding falls behind.
     */
    private volatile Queue<byte[]> yuvData = new LinkedBlockingQueue<>();

    /**
     * Keeps the producer loop alive. It is cleared by stop, or by the encode thread when encoding
     * throws.
     */
    private volatile boolean isRecord = false;

    /**
     * Sets up the encoder and the muxer, but does not start the muxer. That happens in
     * drainEncoder once the codec reports its output format.
     */
    private void init(String outPutPath, int w, int h) throws Exception {
        DDLog.i("录像分辨率:" + w + "x" + h);

        // H.264 encoders take even sizes, so odd dimensions are rounded down, for example 641x481
        // becomes 640x480.
        if ((w & 1) == 1) {
            w--;
        }
        if ((h & 1) == 1) {
            h--;
        }
        mediaCodec = MediaCodec.createEncoderByType(FORMAT);

        if (colorFormat == -1) {
            throw new Exception();
        }
        mediaMuxer = new MediaMuxer(outPutPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        DDLog.i("init 1");
        final MediaFormat mediaFormat = MediaFormat.createVideoFormat(FORMAT, w, h);

        mediaFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, colorFormat);
        // Bit rate is three bits per pixel per second, so 640x480 gives 921600 bits/s. The
        // keyframe interval is one second at FPS frames per second.
        mediaFormat.setInteger(MediaFormat.KEY_BIT_RATE, w * h * 3);
        mediaFormat.setInteger(MediaFormat.KEY_FRAME_RATE, FPS);
        mediaFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
        DDLog.i("init 2:" + mediaFormat);
        // No surface is passed, so input must arrive as bytes through the codec's input buffers.
        mediaCodec.configure(mediaFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        mediaCodec.start();
        DDLog.i("init 3");
        Log.e(TAG, "init finish");
    }


    /**
     * The order matters: the codec is started before the encode thread uses it, and the producer
     * starts last, once a consumer exists.
     */
    public void startRecord(String outPutPath, int w, int h) throws Exception {
        init(outPutPath, w, h);
        encode();
        start();
    }

    public synchronized void start() {
        // Set before the thread starts, so a stop() that comes first is not undone.
        isRecord = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    while (isRecord) {
                        // Polls about every 40 ms, so at most about 25 frames per second reach the
                        // queue.
                        Thread.sleep(40);

                        ffDecodeFrame decodeFrame = ffmpegWrapper.getInstance().naGetDecodeFrame();
                        // None before the decoder's first frame: polls again.
                        if (decodeFrame == null) {
                            continue;
                        }
                        DDLog.i("decodeFrame:" + decodeFrame.format);
                        // The encoder takes the even size below an odd one (see init), so an odd
                        // last column or row is left out; chroma rows are width / 2 either way.
                        int width = decodeFrame.width & ~1, height = decodeFrame.height & ~1;
                        // Holds one 4:2:0 frame of width*height*3/2 bytes. For 640x480 that is
                        // 307200 luma bytes plus two 76800-byte chroma quarters, giving 460800.
                        byte[] bytes = new byte[width * height / 4 + width * height / 4 + width * height];

                        // Frames are written in the layout the encoder was set up for (colorFormat).
                        switch (colorFormat) {
                            // Luma rows are copied one at a time because the source row stride is
                            // the decoder's full width. Chroma is then interleaved U then V. For a
                            // 4x2 frame, bytes 0 to 7 are luma and bytes 8 to 11 are U0 V0 U1 V1.
                            case FORMAT_NV12:
                                for (int row = 0; row < height; row++) {
                                    System.arraycopy(decodeFrame.data[0], row * decodeFrame.width, bytes, row * width, width);
                                }
                                for (int i = 0; i < width * height / 4; i++) {
                                    bytes[width * height + i * 2] = decodeFrame.data[1][i];
                                    bytes[width * height + i * 2 + 1] = decodeFrame.data[2][i];
                                }
                                break;
                            case FORMAT_YV12:
                                break;
                            // Planar layout copies the whole Y plane, then the U quarter, then the
                            // V quarter, one after another.
                            case FORMAT_YUV420P:
                                for (int row = 0; row < height; row++) {
                                    System.arraycopy(decodeFrame.data[0], row * decodeFrame.width, bytes, row * width, width);
                                }
                                System.arraycopy(decodeFrame.data[1], 0, bytes, width * height, width * height / 4);
                                System.arraycopy(decodeFrame.data[2], 0, bytes, width * height + width * height / 4, width * height / 4);

                                // Writes only the first frame to a file on external storage, then
                                // sets firstFrameSaved so it is not repeated.
                                if (!firstFrameSaved) {
                                    try (FileOutputStream os = new FileOutputStream(Environment.getExternalStorageDirectory() + File.separator + "hello1991.yuv")) {
                                        os.write(bytes);
                                        os.close();
                                        DDLog.i("保存完成");
                                    } catch (Exception e) {
                                        DDLog.e("保存出错：" + e.getMessage());
                                    }
                                    firstFrameSaved = true;
                                }
                                break;
                            default:
                                // Any other format ends the producer thread without queuing
                                // anything.
                                return;
                        }
                        yuvData.add(bytes);
                    }

                } catch (Exception e) {
                    DDLog.e("添加出错：" + e.getMessage());
                }
            }
        }).start();
    }

    /**
     * Read and written only on the producer thread.
     */
    private boolean firstFrameSaved = false;

    /**
     * Clearing isRecord lets the producer leave after its current pass. finish then blocks until
     * the frames already queued are encoded and the file is closed.
     */
    public void stop() {
        isRecord = false;
        finish();
    }

    public void encode() {
        // Set before the thread starts, so finish() also ends a thread that has not run yet.
        isRunning = true;
        encodeThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // A single BufferInfo is reused for every dequeueOutputBuffer call on this
                    // thread.
                    MediaCodec.BufferInfo encodeBufferInfo = new MediaCodec.BufferInfo();
                    ByteBuffer[] inputBuffers = null;
                    // On API 21 and below, the input buffer array is fetched once and indexed.
                    // Later versions use getInputBuffer for each index.
                    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP) {
                        inputBuffers = mediaCodec.getInputBuffers();
                    }
                    // Presentation time is in microseconds. Each input adds the milliseconds since
                    // the previous input times 1000, so a frame 70 ms after the last one advances
                    // pts by 70000. The first frame's pts is the time since this thread began.
                    long pts = 0;
                    long nowTime;
                    long startTime = System.currentTimeMillis();

                    while (isRunning) {
                        // When the queue is empty the loop goes round again at once without
                        // waiting, until finish() asks for the end: then no frame (null) follows.
                        if (yuvData.size() > 0) {
                            data = yuvData.remove();
                        } else if (isEnd) {
                            data = null;
                        } else {
                            continue;
                        }

                        if (data != null || isEnd) {
                            // When no buffer frees up within the timeout, the frame already
                            // removed from the queue is not put back, and the loop moves on to the
                            // next one.
                            int inputBufferIndex = mediaCodec.dequeueInputBuffer(TIMEOUT_USEC);
                            if (inputBufferIndex >= 0) {
                                nowTime = System.currentTimeMillis();
                                pts += (nowTime - startTime) * 1000;
                                startTime = nowTime;
                                // On end, once the queued frames are in, an empty end-of-stream
                                // input is queued and the codec is drained until it reports EOS.
                                if (data == null) {
                                    mediaCodec.queueInputBuffer(inputBufferIndex, 0, 0, pts, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                                    isRunning = false;
                                    // isRunning is already false, so after drainEncoder sees end
                                    // of stream, the continue ends the loop.
                                    drainEncoder(true, encodeBufferInfo);
                                    continue;
                                }
                                ByteBuffer inputBuffer;
                                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP) {
                                    inputBuffer = inputBuffers[inputBufferIndex];
                                } else {
                                    inputBuffer = mediaCodec.getInputBuffer(inputBufferIndex);
                                }
                                // The frame must fit the buffer's capacity. If it does not, put
                                // throws, and the outer catch ends encoding.
                                inputBuffer.clear();
                                inputBuffer.put(data);
                                mediaCodec.queueInputBuffer(inputBufferIndex, 0, data.length, pts, 0);
                                // Collects whatever output is ready without waiting for end of
                                // stream, keeping the codec's output buffers from filling up.
                                drainEncoder(false, encodeBufferInfo);
                            } else {
                                DDLog.e("input buffer not available");
                            }
                        }
                    }
                } catch (Exception e) {
                    // Nothing more can be encoded, so the producer stops queuing frames.
                    DDLog.e("编码出错：" + e.getMessage());
                    // Stopping the producer keeps the queue from growing once there is no
                    // consumer.
                    isRecord = false;
                }
            }
        });
        encodeThread.start();
    }

    /**
     * Returns at once when the encode loop is not running, so a second call has no effect. Else it
     * waits for the encode thread to drain the encoder to its end of stream, then releases.
     */
    public void finish() {
        if (!isRunning) return;
        // The encode loop reads this to queue end of stream once the queue is empty.
        isEnd = true;
        try {
            // Blocks the caller until the encode thread has drained the codec and exited. Only
            // then is it sound to stop and release the codec.
            encodeThread.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        isRunning = false;
        if (mediaCodec != null) {
            mediaCodec.stop();
            mediaCodec.release();
        }

        if (mediaMuxer != null) {
            try {
                // The muxer is only stopped once drainEncoder has started it; it is released either
                // way, closing its file.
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


    /**
     * Moves all ready encoded output into the muxer; with isEncodeEnd set (after the end-of-stream
     * input buffer was queued) it keeps waiting until the end-of-stream buffer arrives instead of
     * returning when output runs out.
     */
    private void drainEncoder(boolean isEncodeEnd, MediaCodec.BufferInfo encodeBufferInfo) {
        try {
            ByteBuffer[] outputBuffers = null;
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP) {
                outputBuffers = mediaCodec.getOutputBuffers();
            }

            while (true) {
                // Each dequeue waits up to 10000 µs, that is 10 ms.
                int encoderStatus = mediaCodec.dequeueOutputBuffer(encodeBufferInfo, 10000);

                if (encoderStatus == MediaCodec.INFO_TRY_AGAIN_LATER) {
                    // While still encoding, an empty output means the method returns so more input
                    // can be fed. At end of stream it keeps polling instead.
                    if (!isEncodeEnd) {
                        break;
                    } else {
                        Log.e(TAG, "no output available, spinning to await EOS");
                    }
                } else if (encoderStatus == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    // A muxer takes tracks only before it starts, so a second format change
                    // throws. The catch at the bottom logs it.
                    if (mMuxerStarted) {
                        throw new RuntimeException("format changed twice");
                    }
                    MediaFormat newFormat = mediaCodec.getOutputFormat();
                    // The output format carries the codec's configuration data, which the muxer
                    // stores with the track.
                    mTrackIndex = mediaMuxer.addTrack(newFormat);
                    mediaMuxer.start();
                    mMuxerStarted = true;

                } else if (encoderStatus == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                    // API 21 and below: the array fetched above is stale.
                    outputBuffers = mediaCodec.getOutputBuffers();
                } else if (encoderStatus < 0) {
                    Log.e(TAG, "unexpected result from encoder.dequeueOutputBuffer: " + encoderStatus);
                } else {
                    ByteBuffer outputBuffer;
                    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP) {
                        outputBuffer = outputBuffers[encoderStatus];
                    } else {
                        outputBuffer = mediaCodec.getOutputBuffer(encoderStatus);
                    }
                    if (outputBuffer == null) {
                        throw new RuntimeException("encoderOutputBuffer " + encoderStatus +
                                " was null");
                    }

                    // Codec-config buffers hold the same configuration the muxer already took from
                    // the output format. Zeroing the size keeps them out of the samples.
                    if ((encodeBufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                        Log.e(TAG, "ignoring BUFFER_FLAG_CODEC_CONFIG");
                        encodeBufferInfo.size = 0;
                    }

                    if (encodeBufferInfo.size != 0) {
                        if (!mMuxerStarted) {
                            throw new RuntimeException("muxer hasn't started");
                        }
                        // Restricts the buffer to the valid bytes the codec reported, so
                        // writeSampleData reads only that range.
                        outputBuffer.position(encodeBufferInfo.offset);
                        outputBuffer.limit(encodeBufferInfo.offset + encodeBufferInfo.size);
                        try {
                            //writeSampleData must invoke after muxer.start
                            mediaMuxer.writeSampleData(mTrackIndex, outputBuffer, encodeBufferInfo);
                        } catch (Exception e) {
                            Log.e(TAG, "writeSampleData failed: " + e.getMessage());
                        }

                    }
                    // Every dequeued output buffer is handed back to the codec, whether or not it
                    // was written.
                    mediaCodec.releaseOutputBuffer(encoderStatus, false);
                    // End of stream ends the drain. Without isEncodeEnd it is only logged as
                    // unexpected.
                    if ((encodeBufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        if (!isEncodeEnd) {
                            Log.e(TAG, "reached end of stream unexpectedly");
                        } else {
                            Log.e(TAG, "end of stream reached");
                        }
                        break;      // out of while
                    }
                }
            }
        } catch (Exception e) {
            // Any failure ends this drain and is logged. The + "" keeps a null message from
            // logging as nothing.
            Log.e(TAG, e.getMessage() + "");
        }
    }

    /**
     * Returns the color formats of the first encoder listed for H.264. If no such encoder exists,
     * codecInfo stays null and the call throws NullPointerException.
     */
    public int[] getColorFormats() {
        MediaCodecInfo codecInfo = null;
        int count = MediaCodecList.getCodecCount();
        // The loop stops at the first matching encoder because the codecInfo check fails once it
        // is set.
        for (int i = 0; i < count && codecInfo == null; i++) {
            MediaCodecInfo info = MediaCodecList.getCodecInfoAt(i);
            if (!info.isEncoder()) {
                continue;
            }
            boolean isFound = false;
            String[] types = info.getSupportedTypes();
            for (int j = 0; j < types.length && !isFound; j++) {
                if (types[j].equals(FORMAT)) {
                    isFound = true;
                }
            }
            if (!isFound) {
                continue;
            }
            codecInfo = info;

        }
        int[] colorFormats = codecInfo.getCapabilitiesForType(FORMAT).colorFormats;
        return colorFormats;
    }
}
