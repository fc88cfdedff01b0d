package com.drasano.yuv;

/**
 * RGBA to YUV 4:2:0 converters in plain Java (no native library, so building one never fails).
 * Input is 4 bytes per pixel in R, G, B, A order, as Bitmap.copyPixelsToBuffer gives for
 * ARGB_8888. Output is width * height * 3 / 2 bytes in the named layout. BT.601 limited range;
 * each chroma sample is the average of its 2x2 block.
 */
public class YuvUtils {

    public YuvUtils() {
    }

    // Y plane, U plane, V plane
    public void rgbToI420(byte[] rgba, int width, int height, byte[] outYuv) {
        int size = width * height;
        // 640x480 in I420: Y at 0, U at 307200, V at 384000.
        convert(rgba, width, height, outYuv, size, size + size / 4, 1);
    }

    // Y plane, V plane, U plane
    public void rgbToYV12(byte[] rgba, int width, int height, byte[] outYuv) {
        int size = width * height;
        convert(rgba, width, height, outYuv, size + size / 4, size, 1);
    }

    // Y plane, then U,V pairs
    public void rgbToNV12(byte[] rgba, int width, int height, byte[] outYuv) {
        int size = width * height;
        // step 2 interleaves chroma: U at even offsets from size, V right after each one.
        convert(rgba, width, height, outYuv, size, size + 1, 2);
    }

    // Y plane, then V,U pairs
    public void rgbToNV21(byte[] rgba, int width, int height, byte[] outYuv) {
        int size = width * height;
        convert(rgba, width, height, outYuv, size + 1, size, 2);
    }

    /**
     * Chroma covers 2x2 blocks; with an odd width or height the last column or row gets luma only.
     */
    private void convert(byte[] rgba, int width, int height, byte[] out, int uOffset, int vOffset, int step) {
        for (int j = 0; j < height; j++) {
            for (int i = 0; i < width; i++) {
                int p = (j * width + i) * 4;
                int r = rgba[p] & 0xFF, g = rgba[p + 1] & 0xFF, b = rgba[p + 2] & 0xFF;
                // White (255, 255, 255) gives (220 * 255 + 128) >> 8 = 219, plus 16 = 235.
                out[j * width + i] = (byte) (((66 * r + 129 * g + 25 * b + 128) >> 8) + 16);
            }
        }
        int chromaWidth = width / 2;
        for (int j = 0; j < height / 2; j++) {
            for (int i = 0; i < chromaWidth; i++) {
                int r = 0, g = 0, b = 0;
                for (int k = 0; k < 4; k++) {
                    // k = 0..3 picks the block's pixels: k / 2 is the row and k % 2 the column.
                    int p = ((2 * j + k / 2) * width + 2 * i + k % 2) * 4;
                    r += rgba[p] & 0xFF;
                    g += rgba[p + 1] & 0xFF;
                    b += rgba[p + 2] & 0xFF;
                }
                r /= 4;
                g /= 4;
                b /= 4;
                int index = (j * chromaWidth + i) * step;
                // Any grey (r = g = b) gives 128, since the coefficients sum to 0.
                out[uOffset + index] = (byte) (((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128);
                out[vOffset + index] = (byte) (((112 * r - 94 * g - 18 * b + 128) >> 8) + 128);
            }
        }
    }
}
