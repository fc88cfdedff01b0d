package com.drasano.idepstech.utils;

import com.torrelin.baselib.config.GlobalState;

/**
 * Conversions between planar I420 (Y, U, V planes of w*h, w*h/4, w*h/4) and the other 4:2:0
 * layouts. Called per frame.
 */
public class YuvTransformer {

    /**
     * Splits NV21 (Y plane, then V,U interleaved) into separate Y, U and V planes.
     */
    public static void nv21ToYuv420(byte[] nv21, byte[] y, byte[] u, byte[] v, int w, int h) {
        int ySize = w * h;
        // w and h are assumed even, e.g. 640x480 gives Y 307200, each chroma plane 76800 and
        // 460800 bytes in all.
        int cSize = ySize / 4;
        // nv21 needs at least w*h*3/2 bytes, y needs w*h, and u and v need w*h/4 each.
        System.arraycopy(nv21, 0, y, 0, ySize);
        for (int i = 0; i < cSize; i++) {
            // After the Y plane, even offsets hold V and odd ones hold U.
            v[i] = nv21[ySize + 2 * i];
            u[i] = nv21[ySize + 2 * i + 1];
        }
    }

    /**
     * Packs Y, U and V planes into one w*h*3/2 buffer: YUV420 = Y,U,V planar; NV12 = Y then U,V
     * interleaved; NV21 = Y then V,U interleaved; YV12 = Y,V,U planar.
     */
    public static byte[] yuv420To(byte[] y, byte[] u, byte[] v, int w, int h, GlobalState.YUV_FORMAT f) {
        int ySize = w * h;
        int cSize = ySize / 4;
        // ySize + 2 * cSize is w*h*3/2.
        byte[] out = new byte[ySize + 2 * cSize];
        System.arraycopy(y, 0, out, 0, ySize);
        // A format not listed leaves the chroma part all zero.
        switch (f) {
            case YUV420:
                System.arraycopy(u, 0, out, ySize, cSize);
                System.arraycopy(v, 0, out, ySize + cSize, cSize);
                break;
            case YV12:
                System.arraycopy(v, 0, out, ySize, cSize);
                System.arraycopy(u, 0, out, ySize + cSize, cSize);
                break;
            case NV12:
                for (int i = 0; i < cSize; i++) {
                    out[ySize + 2 * i] = u[i];
                    out[ySize + 2 * i + 1] = v[i];
                }
                break;
            case NV21:
                for (int i = 0; i < cSize; i++) {
                    out[ySize + 2 * i] = v[i];
                    out[ySize + 2 * i + 1] = u[i];
                }
                break;
        }
        return out;
    }
}
