/*
 * Wraps a MediaMuxer writing one MP4 video track; the track is added from the encoder's output
 * format on start, and stop runs only if start did.
 */
package com.lorsalor.encoder;

import android.media.MediaCodec;
import android.media.MediaMuxer;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * FrameMuxer that writes one video track into an MP4 file.
 */
public class Mp4FrameMuxer implements FrameMuxer {
    private final MediaMuxer muxer;
    private int trackIndex = -1;
    private boolean started;

    public Mp4FrameMuxer(String path) throws IOException {
        muxer = new MediaMuxer(path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
    }

    @Override
    public void start(FrameEncoder encoder) {
        // addTrack must precede muxer.start, and writeSampleData needs the returned index.
        trackIndex = muxer.addTrack(encoder.getOutputFormat());
        muxer.start();
        started = true;
    }

    @Override
    public void release() {
        // MediaMuxer.stop throws if start was never called, so it is guarded by started.
        if (started) {
            started = false;
            muxer.stop();
        }
        muxer.release();
    }

    @Override
    public void muxVideoFrame(ByteBuffer encodedData, MediaCodec.BufferInfo info) {
        muxer.writeSampleData(trackIndex, encodedData, info);
    }

    @Override
    public boolean isStarted() {
        return started;
    }
}
