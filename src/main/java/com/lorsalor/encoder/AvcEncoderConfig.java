/*
 * Pins the encoder MIME type to H.264; callers supply only output path and size.
 */
package com.lorsalor.encoder;

import android.media.MediaFormat;

/**
 * H.264 (video/avc) output.
 */
public class AvcEncoderConfig extends EncoderConfig {

    public AvcEncoderConfig(String path, int width, int height) {
        super(path, width, height, MediaFormat.MIMETYPE_VIDEO_AVC);
    }
}
