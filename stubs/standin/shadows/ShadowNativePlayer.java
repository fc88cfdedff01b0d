// Stand-in for the native player libraries (libyuv2rgb, libffmpeg) behind
// com.drasano.ffmpeg.NativePlayer, which cannot load on the JVM. Robolectric shadow: it replaces
// the System.loadLibrary block and the natives the app calls.
package standin.shadows;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.drasano.ffmpeg.NativePlayer;
import com.drasano.yuv.YuvUtils;
import com.tortenia.ffmpegLib.ffDecodeFrame;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;

/**
 * play(url) reads the camera's stream, tcp://host:port/live: after connecting, the camera sends
 * frames back to back, each a 4-byte big-endian width, a 4-byte big-endian height, then
 * width * height * 3 / 2 bytes of I420 (Y, U, V planes). Every frame goes to the real
 * NativePlayer.onYuvCallback on the playing thread.
 */
@Implements(NativePlayer.class)
public class ShadowNativePlayer {

    private static final Object LOCK = new Object();
    private static Socket socket;
    private static volatile ffDecodeFrame lastFrame;

    protected static void __staticInitializer__() {
    }

    @Implementation
    protected static int init() {
        return 0;
    }

    /**
     * Blocks until stop() (from another thread), the end of the stream or an error.
     */
    @Implementation
    protected static void play(String url) {
        Socket s = new Socket();
        try {
            URI uri = URI.create(url);
            synchronized (LOCK) {
                if (isStopped()) {
                    return;
                }
                socket = s;
            }
            s.connect(new InetSocketAddress(uri.getHost(), uri.getPort()), 3000);
            DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
            while (!isStopped()) {
                int width = in.readInt();
                int height = in.readInt();
                if (width <= 0 || height <= 0 || width > 8192 || height > 8192) {
                    break;
                }
                byte[] frame = new byte[width * height * 3 / 2];
                in.readFully(frame);
                byte[][] planes = split(frame, width, height);
                keep(planes, width, height);
                NativePlayer.onYuvCallback(planes[0], planes[1], planes[2], width, height);
            }
        } catch (IOException | IllegalArgumentException e) {
            // Stream ended, the camera is unreachable, or stop() closed the socket.
        } finally {
            synchronized (LOCK) {
                if (socket == s) {
                    socket = null;
                }
            }
            close(s);
        }
    }

    @Implementation
    protected static int stop() {
        Socket s;
        synchronized (LOCK) {
            s = socket;
            socket = null;
        }
        close(s);
        return 0;
    }

    /**
     * Decodes one JPEG; the picture becomes the last decoded frame.
     */
    @Implementation
    protected static void decodeJpeg(byte[] jpegData) {
        Bitmap bitmap = BitmapFactory.decodeByteArray(jpegData, 0, jpegData.length);
        if (bitmap == null) {
            return;
        }
        int width = bitmap.getWidth() & ~1, height = bitmap.getHeight() & ~1;
        if (width > 0 && height > 0) {
            keep(split(toI420(bitmap, width, height), width, height), width, height);
        }
    }

    /**
     * Converts the bitmap to an I420 frame of width x height (rounded down to even) and hands it to
     * NativePlayer.onYuvCallback before returning.
     */
    @Implementation
    protected static void bitmapToI420(Bitmap bitmap, int width, int height) {
        width &= ~1;
        height &= ~1;
        if (width <= 0 || height <= 0) {
            return;
        }
        if (bitmap.getWidth() < width || bitmap.getHeight() < height) {
            bitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);
        }
        byte[][] planes = split(toI420(bitmap, width, height), width, height);
        keep(planes, width, height);
        NativePlayer.onYuvCallback(planes[0], planes[1], planes[2], width, height);
    }

    /**
     * The frame decoded last (format 0 = planar YUV 4:2:0), or null before the first.
     */
    public static ffDecodeFrame getLastFrame() {
        return lastFrame;
    }

    // NativePlayer.startPlay clears isStop before play; stopPlay sets it before stop.
    private static boolean isStopped() {
        Boolean stopped = ReflectionHelpers.getStaticField(NativePlayer.class, "isStop");
        return stopped;
    }

    private static byte[] toI420(Bitmap bitmap, int width, int height) {
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        byte[] rgba = new byte[pixels.length * 4];
        for (int i = 0; i < pixels.length; i++) {
            rgba[i * 4] = (byte) (pixels[i] >> 16);
            rgba[i * 4 + 1] = (byte) (pixels[i] >> 8);
            rgba[i * 4 + 2] = (byte) pixels[i];
            rgba[i * 4 + 3] = (byte) (pixels[i] >>> 24);
        }
        byte[] i420 = new byte[width * height * 3 / 2];
        new YuvUtils().rgbToI420(rgba, width, height, i420);
        return i420;
    }

    private static byte[][] split(byte[] i420, int width, int height) {
        int size = width * height;
        byte[] y = new byte[size];
        byte[] u = new byte[size / 4];
        byte[] v = new byte[size / 4];
        System.arraycopy(i420, 0, y, 0, size);
        System.arraycopy(i420, size, u, 0, size / 4);
        System.arraycopy(i420, size + size / 4, v, 0, size / 4);
        return new byte[][]{y, u, v};
    }

    private static void keep(byte[][] planes, int width, int height) {
        ffDecodeFrame frame = new ffDecodeFrame();
        frame.format = 0;
        frame.width = width;
        frame.height = height;
        frame.data = planes;
        lastFrame = frame;
    }

    private static void close(Socket s) {
        if (s != null) {
            try {
                s.close();
            } catch (IOException e) {
                // already closed
            }
        }
    }
}
