/*
 * A static muxer reference is the only shared state: it is null while idle, set by startRecord and
 * cleared by stopRecord. Every recording method is synchronized on the class, so addFrame cannot
 * interleave with start or stop. addFrame scales to I420 when the sizes differ, splits the frame
 * into separate Y, U and V arrays and hands them to the muxer.
 */
package com.drasano.ffmpeg;

import com.drasano.idepstech.wifi.YuvToMp4Muxer;


/**
 * Plain-Java recorder helpers (no native library). yuvScale is a nearest-neighbour scaler;
 * startRecord/addFrame/stopRecord drive one YuvToMp4Muxer, the project's own MP4 recorder.
 */
public class NativeRecorder {

    private static YuvToMp4Muxer muxer;

    /**
     * Scales an I420 frame into dst (dstW * dstH * 3 / 2 bytes) in the layout of type:
     * 0 = I420, 1 = NV21, 2 = NV12, 3 = YV12.
     */
    public static void yuvScale(byte[] src, int srcW, int srcH, byte[] dst, int dstW, int dstH, int type) {
        // Each destination row and column maps to a source position by floored integer ratio, so
        // no pixel is blended. For example, 640 to 320 wide maps x=5 to source column 10.
        for (int y = 0; y < dstH; y++) {
            int sy = y * srcH / dstH;
            for (int x = 0; x < dstW; x++) {
                dst[y * dstW + x] = src[sy * srcW + x * srcW / dstW];
            }
        }
        // In an I420 source, U starts at srcSize and V starts a quarter plane later. For 640x480
        // that is offset 307200 for U and 384000 for V, each plane 320x240.
        int srcSize = srcW * srcH, dstSize = dstW * dstH;
        int srcCw = srcW / 2, srcCh = srcH / 2, dstCw = dstW / 2, dstCh = dstH / 2;
        for (int y = 0; y < dstCh; y++) {
            // This evaluates left to right: the source chroma row is y*srcCh/dstCh, floored, and
            // then multiplied by srcCw to give that row's offset.
            int row = y * srcCh / dstCh * srcCw;
            for (int x = 0; x < dstCw; x++) {
                int s = row + x * srcCw / dstCw;
                byte u = src[srcSize + s];
                byte v = src[srcSize + srcSize / 4 + s];
                int i = y * dstCw + x;
                // Type 1 interleaves V then U, and type 2 interleaves U then V. Type 3 is planar
                // with V first. Every other value, including 0, writes planar I420 with U first.
                switch (type) {
                    case 1:
                        dst[dstSize + 2 * i] = v;
                        dst[dstSize + 2 * i + 1] = u;
                        break;
                    case 2:
                        dst[dstSize + 2 * i] = u;
                        dst[dstSize + 2 * i + 1] = v;
                        break;
                    case 3:
                        dst[dstSize + i] = v;
                        dst[dstSize + dstSize / 4 + i] = u;
                        break;
                    default:
                        dst[dstSize + i] = u;
                        dst[dstSize + dstSize / 4 + i] = v;
                        break;
                }
            }
        }
    }

    /**
     * The muxer field is assigned only after recorder.startRecord returns. If that call throws,
     * isRecordStart still reports the previous state.
     */
    public static synchronized void startRecord(String path, int width, int height) throws Exception {
        YuvToMp4Muxer recorder = new YuvToMp4Muxer();
        recorder.startRecord(path, width, height, null);
        muxer = recorder;
    }

    public static synchronized boolean isRecordStart() {
        return muxer != null;
    }

    /**
     * i420 is one srcW x srcH frame; it is scaled to dstW x dstH first when the sizes differ.
     */
    public static synchronized void addFrame(byte[] i420, int srcW, int srcH, int dstW, int dstH) {
        if (muxer == null) {
            return;
        }
        // When the sizes match, the caller's array is read directly and is never copied as a
        // whole.
        byte[] frame = i420;
        if (srcW != dstW || srcH != dstH) {
            // The destination is a full I420 frame; for example, 320x240 needs 115200 bytes.
            frame = new byte[dstW * dstH * 3 / 2];
            yuvScale(i420, srcW, srcH, frame, dstW, dstH, 0);
        }
        // The planes are cut by fixed offsets, so the frame must be at least size*3/2 bytes long.
        int size = dstW * dstH;
        byte[] y = new byte[size];
        byte[] u = new byte[size / 4];
        byte[] v = new byte[size / 4];
        System.arraycopy(frame, 0, y, 0, size);
        System.arraycopy(frame, size, u, 0, size / 4);
        System.arraycopy(frame, size + size / 4, v, 0, size / 4);
        muxer.addYuvData(y, u, v, dstW, dstH);
    }

    public static synchronized void stopRecord() {
        if (muxer == null) {
            return;
        }
        muxer.endRecord();
        // Clearing the field makes later addFrame calls return early until the next startRecord.
        muxer = null;
    }
}
