package com.lorsalor.encoder;

/**
 * What FrameEncoder produces: the output file, the frame size and the video MIME type.
 */
public class EncoderConfig {
    private final String path;
    private final int width;
    private final int height;
    private final String mimeType;

    /**
     * Protected, so only subclasses choose the MIME type. All fields are final.
     */
    protected EncoderConfig(String path, int width, int height, String mimeType) {
        this.path = path;
        this.width = width;
        this.height = height;
        this.mimeType = mimeType;
    }

    public String getPath() {
        return path;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public String getMimeType() {
        return mimeType;
    }
}
