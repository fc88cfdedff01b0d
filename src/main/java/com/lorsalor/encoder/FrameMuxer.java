package com.lorsalor.encoder;

import android.media.MediaCodec;

import java.nio.ByteBuffer;

/**
 * Use this interface to mux the frame buffers together.
 * <br/>
 * The user can then create a file or stream from the muxer.
 */
public interface FrameMuxer {
    /**
     * Call from the FrameEncoder when the Media Format has changed.
     * This signals the beginning of the stream.
     *
     * @param encoder The encoder with the new (or initial) Media Format.
     */
    void start(FrameEncoder encoder);

    /**
     * This signals the end of the stream.
     */
    void release();

    /**
     * Called per frame.
     *
     * @param encodedData the encoded data.
     * @param info The data info.
     */
    void muxVideoFrame(ByteBuffer encodedData, MediaCodec.BufferInfo info);

    /**
     * @return Whether the stream has begun.
     */
    boolean isStarted();
}
