package com.drasano.idepstech.utils;

import static org.junit.Assert.assertArrayEquals;

import com.drasano.ffmpeg.NativeRecorder;
import com.torrelin.baselib.config.GlobalState.YUV_FORMAT;

import org.junit.Test;

/**
 * The YUV 4:2:0 layouts the recorders hand to the encoder, on a 4x4 frame of known values:
 * Y 0..15, U 100..103, V 200..203.
 */
public class YuvLayoutTest {

    private static final byte[] Y = bytes(0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15);
    private static final byte[] U = bytes(100, 101, 102, 103);
    private static final byte[] V = bytes(200, 201, 202, 203);

    @Test
    public void yuv420ToPacksEachLayout() {
        // I420 puts all U before all V, YV12 swaps the two planes, NV12 interleaves U,V and NV21
        // interleaves V,U.
        assertArrayEquals(frame(100, 101, 102, 103, 200, 201, 202, 203), YuvTransformer.yuv420To(Y, U, V, 4, 4, YUV_FORMAT.YUV420));
        assertArrayEquals(frame(200, 201, 202, 203, 100, 101, 102, 103), YuvTransformer.yuv420To(Y, U, V, 4, 4, YUV_FORMAT.YV12));
        assertArrayEquals(frame(100, 200, 101, 201, 102, 202, 103, 203), YuvTransformer.yuv420To(Y, U, V, 4, 4, YUV_FORMAT.NV12));
        assertArrayEquals(frame(200, 100, 201, 101, 202, 102, 203, 103), YuvTransformer.yuv420To(Y, U, V, 4, 4, YUV_FORMAT.NV21));
    }

    @Test
    public void nv21ToYuv420SplitsThePlanes() {
        // A 4x4 frame has 16 Y bytes and (4 / 2) * (4 / 2) = 4 bytes per chroma plane.
        byte[] y = new byte[16], u = new byte[4], v = new byte[4];
        // NV21 input, so V comes first in each pair.
        YuvTransformer.nv21ToYuv420(frame(200, 100, 201, 101, 202, 102, 203, 103), y, u, v, 4, 4);
        assertArrayEquals(Y, y);
        assertArrayEquals(U, u);
        assertArrayEquals(V, v);
    }

    @Test
    public void yuvScaleWritesTheEncoderLayout() {
        byte[] i420 = YuvTransformer.yuv420To(Y, U, V, 4, 4, YUV_FORMAT.YUV420);
        // Type codes as YuvToMp4Muxer.getYuvType gives them; at the same size the scaler must give
        // what the unscaled path gives.
        YUV_FORMAT[] types = {YUV_FORMAT.YUV420, YUV_FORMAT.NV21, YUV_FORMAT.NV12, YUV_FORMAT.YV12};
        // The loop index is the type code passed to yuvScale, so the order of types must match
        // those codes.
        for (int type = 0; type < types.length; type++) {
            // 24 = 16 Y + 4 U + 4 V, one 4x4 frame.
            byte[] scaled = new byte[24];
            NativeRecorder.yuvScale(i420, 4, 4, scaled, 4, 4, type);
            assertArrayEquals(types[type].name(), YuvTransformer.yuv420To(Y, U, V, 4, 4, types[type]), scaled);
        }
        // Halving keeps every other sample: Y at (0,0), (2,0), (0,2), (2,2) and the first U and V.
        byte[] half = new byte[6];
        NativeRecorder.yuvScale(i420, 4, 4, half, 2, 2, 1);
        // Type 1 is NV21, so V leads.
        assertArrayEquals(bytes(0, 2, 8, 10, 200, 100), half);
        NativeRecorder.yuvScale(i420, 4, 4, half, 2, 2, 2);
        // Type 2 is NV12, so U leads.
        assertArrayEquals(bytes(0, 2, 8, 10, 100, 200), half);
    }

    /** The Y plane followed by the given chroma bytes. */
    private static byte[] frame(int... chroma) {
        byte[] out = new byte[16 + chroma.length];
        System.arraycopy(Y, 0, out, 0, 16);
        System.arraycopy(bytes(chroma), 0, out, 16, chroma.length);
        return out;
    }

    private static byte[] bytes(int... values) {
        byte[] out = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            // 200..203 wrap to negative bytes; comparison is by bits, so the expected arrays
            // match.
            out[i] = (byte) values[i];
        }
        return out;
    }
}
