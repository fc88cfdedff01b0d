/*
 * Turns bitmaps into an MP4 video. start sets up a MediaCodec encoder and the muxer. Each
 * createFrame converts one bitmap to YUV, queues it with a timestamp from frameCount and drains
 * ready output into the muxer. release queues end of stream, drains, then stops the codec and
 * closes the file. Output produced before the encoder reports its format is discarded, since only
 * then is the muxer track added.
 */
package com.lorsalor.encoder;

import android.graphics.Bitmap;
import android.media.MediaCodec;
import android.media.MediaFormat;

import com.torrelin.baselib.config.GlobalState;
import com.torrelin.baselib.exceptions.ColorFormatNotSupportException;
import com.drasano.yuv.YuvUtils;

import java.nio.ByteBuffer;

/**
 * Encodes bitmaps (already at the configured size) one by one with a MediaCodec encoder fed YUV
 * buffers in GlobalState.supportFormat, and muxes the output into config.getPath().
 */
public class FrameEncoder {
    /**
     * Serves as KEY_FRAME_RATE and spaces timestamps: frame n is stamped n * 1000000 / 25 = n *
     * 40000 microseconds.
     */
    private static final int FPS = 25;
    private static final long TIMEOUT_US = 10000;

    private final EncoderConfig config;
    private final YuvUtils yuvUtils = new YuvUtils();
    private final MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
    private MediaCodec codec;
    private FrameMuxer muxer;
    /**
     * Counts only frames actually queued, so a skipped frame leaves no gap in the timestamps.
     */
    private long frameCount;

    public FrameEncoder(EncoderConfig config) {
        this.config = config;
    }

    public void start() throws Exception {
        // The YUV layout depends on this format, so encoding cannot start without it.
        if (GlobalState.supportFormat == null) {
            throw new ColorFormatNotSupportException("not support");
        }
        int width = config.getWidth(), height = config.getHeight();
        MediaFormat format = MediaFormat.createVideoFormat(config.getMimeType(), width, height);
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, GlobalState.supportFormat.getFormat());
        // Five bits per pixel, e.g. 1280x720 gives 4,608,000 bits per second.
        format.setInteger(MediaFormat.KEY_BIT_RATE, width * height * 5);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, FPS);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
        codec = MediaCodec.createEncoderByType(config.getMimeType());
        codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        codec.start();
        muxer = new Mp4FrameMuxer(config.getPath());
    }

    /**
     * The encoder's output format, valid once it has reported INFO_OUTPUT_FORMAT_CHANGED.
     */
    public MediaFormat getOutputFormat() {
        return codec.getOutputFormat();
    }

    public void createFrame(Bitmap bitmap) {
        byte[] yuv = toYuv(bitmap);
        // When no input buffer frees within 10 ms this frame is dropped, yet drain still runs.
        int index = codec.dequeueInputBuffer(TIMEOUT_US);
        if (index >= 0) {
            ByteBuffer input = codec.getInputBuffer(index);
            input.clear();
            input.put(yuv);
            codec.queueInputBuffer(index, 0, yuv.length, frameCount * 1000000L / FPS, 0);
            frameCount++;
        }
        drain(false);
    }

    /**
     * Ends the stream, then stops the encoder and closes the file.
     */
    public void release() {
        // With no free input buffer the EOS flag is not sent and no final drain happens; teardown
        // still follows.
        int index = codec.dequeueInputBuffer(TIMEOUT_US);
        if (index >= 0) {
            codec.queueInputBuffer(index, 0, 0, frameCount * 1000000L / FPS, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
            drain(true);
        }
        codec.stop();
        codec.release();
        muxer.release();
    }

    private void drain(boolean endOfStream) {
        // At the end of stream, wait up to about a second for the encoder's EOS buffer.
        int tries = 0;
        while (true) {
            int index = codec.dequeueOutputBuffer(bufferInfo, TIMEOUT_US);
            if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
                // Outside end of stream one empty poll ends the drain; at end of stream it takes
                // 100 empty polls of 10 ms.
                if (!endOfStream || ++tries > 100) {
                    return;
                }
            } else if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                // The guard stops a repeated format change from adding a second track.
                if (!muxer.isStarted()) {
                    muxer.start(this);
                }
            } else if (index >= 0) {
                ByteBuffer output = codec.getOutputBuffer(index);
                // Config data already reaches the muxer through the output format, so it is not
                // written as a sample.
                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                    bufferInfo.size = 0;
                }
                if (bufferInfo.size > 0 && muxer.isStarted()) {
                    output.position(bufferInfo.offset);
                    output.limit(bufferInfo.offset + bufferInfo.size);
                    muxer.muxVideoFrame(output, bufferInfo);
                }
                // Returned whether written or not, or the encoder runs out of output buffers.
                codec.releaseOutputBuffer(index, false);
                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    return;
                }
            }
        }
    }

    private byte[] toYuv(Bitmap bitmap) {
        int width = bitmap.getWidth(), height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        // Unpacks ARGB ints into R, G, B, A bytes for YuvUtils, e.g. 0xFF102030 becomes 0x10,
        // 0x20, 0x30, 0xFF.
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        byte[] rgba = new byte[pixels.length * 4];
        for (int i = 0; i < pixels.length; i++) {
            rgba[i * 4] = (byte) (pixels[i] >> 16);
            rgba[i * 4 + 1] = (byte) (pixels[i] >> 8);
            rgba[i * 4 + 2] = (byte) pixels[i];
            rgba[i * 4 + 3] = (byte) (pixels[i] >>> 24);
        }
        // 4:2:0 size: 640x480 needs 307200 luma plus 153600 chroma bytes, 460800 in all.
        byte[] yuv = new byte[width * height * 3 / 2];
        switch (GlobalState.supportFormat) {
            case NV12:
                yuvUtils.rgbToNV12(rgba, width, height, yuv);
                break;
            case NV21:
                yuvUtils.rgbToNV21(rgba, width, height, yuv);
                break;
            case YV12:
                yuvUtils.rgbToYV12(rgba, width, height, yuv);
                break;
            default:
                yuvUtils.rgbToI420(rgba, width, height, yuv);
                break;
        }
        return yuv;
    }
}
