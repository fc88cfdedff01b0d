/*
 * Checks how NativePlayer hands frames to its listeners while playing, and how YuvDecodeThread
 * turns three YUV planes into a bitmap plus one byte array laid out for the format in
 * GlobalState.supportFormat. Listeners and the format are static, so each test puts back what it
 * changed.
 */
package com.drasano.ffmpeg;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.torrelin.baselib.config.GlobalState;
import com.torrelin.baselib.utils.NV21ToBitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** NativePlayer's frame callbacks and YuvDecodeThread's conversions. */
@RunWith(RobolectricTestRunner.class)
public class NativePlayerTest {

    @Test
    public void frameCallbacksHandOnCopiesUntilPlayingStops() {
        List<Bitmap> frames = new ArrayList<>();
        List<byte[]> planes = new ArrayList<>();
        NativePlayer.setFrameCallbackListener(frames::add);
        NativePlayer.setYuvListener((y, u, v, width, height) -> planes.addAll(Arrays.asList(y, u, v)));
        // Frames are passed on only while playing, as the check after stopPlay shows, so playing
        // must begin before frames are fed in by hand.
        NativePlayer.startPlay("tcp://127.0.0.1:1/live"); // nothing listens there: returns at once
        Bitmap frame = Bitmap.createBitmap(4, 2, Bitmap.Config.RGB_565);
        frame.setPixel(1, 1, Color.RED);
        NativePlayer.onBitmapCallback(frame);
        assertEquals(1, frames.size());
        // The listener gets an ARGB_8888 copy rather than the caller's RGB_565 bitmap, and
        // getFrameBitmap returns that same copy.
        assertNotSame(frame, frames.get(0));
        assertEquals(Bitmap.Config.ARGB_8888, frames.get(0).getConfig());
        assertEquals(Color.RED, frames.get(0).getPixel(1, 1));
        assertSame(frames.get(0), NativePlayer.getFrameBitmap());
        frame.recycle();
        // A recycled bitmap is dropped, not copied, so the listener count stays at one.
        NativePlayer.onBitmapCallback(frame);
        assertEquals(1, frames.size());

        byte[] y = new byte[8], u = new byte[2], v = new byte[2];
        NativePlayer.onYuvCallback(y, u, v, 4, 2);
        // List equality compares arrays by identity, so this proves the listener got the very same
        // y, u and v arrays in that order.
        assertEquals(Arrays.asList(y, u, v), planes);
        NativePlayer.stopPlay();
        NativePlayer.onBitmapCallback(Bitmap.createBitmap(4, 2, Bitmap.Config.ARGB_8888));
        assertEquals(1, frames.size());
        // Clearing the static listeners keeps later tests from feeding these lists.
        NativePlayer.setFrameCallbackListener(null);
        NativePlayer.setYuvListener(null);
    }

    @Test
    public void decodeThreadGivesAColourBitmapAndTheEncodersLayout() throws Exception {
        // A 4x2 frame: Y 81 everywhere, U planes 90 and V planes 200 (a red picture).
        byte[] y = new byte[8], u = {90, 90}, v = {(byte) 200, (byte) 200};
        Arrays.fill(y, (byte) 81);
        // The global format is saved here and restored after the four checks.
        GlobalState.YUV_FORMAT phones = GlobalState.supportFormat;
        // Expected layouts after the 8 Y bytes: YUV420 is all U then all V, NV12 interleaves U and
        // V, YV12 is all V then all U, NV21 interleaves V and U.
        check(GlobalState.YUV_FORMAT.YUV420, y, u, v, join(y, 90, 90, 200, 200));
        check(GlobalState.YUV_FORMAT.NV12, y, u, v, join(y, 90, 200, 90, 200));
        check(GlobalState.YUV_FORMAT.YV12, y, u, v, join(y, 200, 200, 90, 90));
        check(GlobalState.YUV_FORMAT.NV21, y, u, v, join(y, 200, 90, 200, 90));
        GlobalState.supportFormat = phones;
    }

    private static void check(GlobalState.YUV_FORMAT format, byte[] y, byte[] u, byte[] v, byte[] expected) throws Exception {
        GlobalState.supportFormat = format;
        LinkedBlockingQueue<Object> out = new LinkedBlockingQueue<>();
        YuvDecodeThread thread = new YuvDecodeThread(new NV21ToBitmap(RuntimeEnvironment.getApplication()), 4, 2,
                new YuvDecodeThread.OnDecodeCallback() {
                    @Override
                    public void onYuvCallback(byte[] yuv) {
                        out.add(yuv);
                    }

                    @Override
                    public void onBitmapCallback(Bitmap bitmap) {
                        out.add(bitmap);
                    }
                });
        thread.start();
        thread.addYuvData(y, u, v);
        // The bitmap is polled first, so it must arrive before the byte array or the cast fails;
        // (3,1) is the bottom-right pixel of the 4x2 frame.
        int pixel = ((Bitmap) out.poll(5, TimeUnit.SECONDS)).getPixel(3, 1);
        assertArrayEquals(expected, (byte[]) out.poll(5, TimeUnit.SECONDS));
        thread.stop();
        // Through NV21ToBitmap's formula, Y 81, V 200 and U 90 give about R 190, G 31, B 0, inside
        // these bounds.
        assertTrue(Color.red(pixel) > 150 && Color.blue(pixel) < 50);
    }

    private static byte[] join(byte[] y, int... chroma) {
        byte[] all = Arrays.copyOf(y, y.length + chroma.length);
        for (int i = 0; i < chroma.length; i++) {
            all[y.length + i] = (byte) chroma[i];
        }
        return all;
    }
}
