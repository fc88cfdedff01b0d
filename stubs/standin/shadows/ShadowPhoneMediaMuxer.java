// Stand-in for the phone's MP4 muxer. Robolectric's MediaMuxer shadow writes the raw samples and
// its MediaMetadataRetriever knows only registered files; this shadow notes the track size, the
// sample times and the first frame's luma, and on stop registers duration, width and height for
// the file, as a real MP4 would carry them, that luma as a grey picture for the frame a thumbnail
// reads (mid-video), and the duration with the phone's media player. Retriever, below, is the
// phone's MediaMetadataRetriever: it answers scaled frame requests from the registered frames.
package standin.shadows;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.media.MediaMuxer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaMuxer;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

@Implements(MediaMuxer.class)
public class ShadowPhoneMediaMuxer extends ShadowMediaMuxer {

    private static final Map<Long, Track> TRACKS = new ConcurrentHashMap<>();

    @RealObject
    private MediaMuxer muxer;

    @Implementation
    @Override
    protected void __constructor__(String path, int format) throws IOException {
        super.__constructor__(path, format);
        long nativeObject = ReflectionHelpers.getField(muxer, "mNativeObject");
        TRACKS.put(nativeObject, new Track(new File(path).getAbsolutePath()));
    }

    @Implementation
    protected static int nativeAddTrack(long nativeObject, String[] keys, Object[] values) {
        Track track = TRACKS.get(nativeObject);
        for (int i = 0; track != null && i < keys.length; i++) {
            if ("width".equals(keys[i])) {
                track.width = ((Number) values[i]).intValue();
            } else if ("height".equals(keys[i])) {
                track.height = ((Number) values[i]).intValue();
            }
        }
        return ShadowMediaMuxer.nativeAddTrack(nativeObject, keys, values);
    }

    @Implementation
    protected static void nativeWriteSampleData(long nativeObject, int trackIndex, ByteBuffer byteBuf,
                                                int offset, int size, long presentationTimeUs, int flags) {
        ShadowMediaMuxer.nativeWriteSampleData(nativeObject, trackIndex, byteBuf, offset, size, presentationTimeUs, flags);
        Track track = TRACKS.get(nativeObject);
        if (track != null) {
            synchronized (track) {
                if (track.samples++ == 0) {
                    track.firstUs = presentationTimeUs;
                }
                // The stand-in encoder passes the YUV frames through: luma comes first.
                int pixels = track.width * track.height;
                if (track.luma == null && pixels > 0 && size >= pixels) {
                    track.luma = new byte[pixels];
                    ByteBuffer frame = byteBuf.duplicate();
                    frame.position(offset);
                    frame.get(track.luma);
                }
                track.lastUs = Math.max(track.lastUs, presentationTimeUs);
            }
        }
    }

    @Implementation
    protected static void nativeStop(long nativeObject) {
        ShadowMediaMuxer.nativeStop(nativeObject);
        Track track = TRACKS.remove(nativeObject);
        if (track == null || track.samples == 0 || track.width <= 0 || track.height <= 0) {
            return;
        }
        long durationMs = Math.max(1, (track.lastUs - track.firstUs) / 1000);
        ShadowMediaMetadataRetriever.addMetadata(track.path, MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(durationMs));
        ShadowMediaMetadataRetriever.addMetadata(track.path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, String.valueOf(track.width));
        ShadowMediaMetadataRetriever.addMetadata(track.path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, String.valueOf(track.height));
        if (track.luma != null) {
            int[] grey = new int[track.luma.length];
            for (int i = 0; i < grey.length; i++) {
                grey[i] = 0xFF000000 | (track.luma[i] & 0xFF) * 0x010101;
            }
            ShadowMediaMetadataRetriever.addFrame(track.path, durationMs * 1000 / 2,
                    Bitmap.createBitmap(grey, track.width, track.height, Bitmap.Config.ARGB_8888));
        }
        // The phone's player can then play the file for as long.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(track.path), new ShadowMediaPlayer.MediaInfo((int) durationMs, 0));
    }

    private static class Track {
        final String path;
        int width, height;
        int samples;
        long firstUs, lastUs;
        byte[] luma;

        Track(String path) {
            this.path = path;
        }
    }

    @Implements(MediaMetadataRetriever.class)
    public static class Retriever extends ShadowMediaMetadataRetriever {

        /** The registered frame at that time, scaled to fit the size asked for, as the phone's does. */
        @Implementation
        protected Bitmap getScaledFrameAtTime(long timeUs, int option, int dstWidth, int dstHeight,
                                              MediaMetadataRetriever.BitmapParams params) {
            Bitmap frame = getFrameAtTime(timeUs, option);
            if (frame == null) {
                return null;
            }
            float scale = Math.min((float) dstWidth / frame.getWidth(), (float) dstHeight / frame.getHeight());
            return Bitmap.createScaledBitmap(frame, Math.max(1, Math.round(frame.getWidth() * scale)),
                    Math.max(1, Math.round(frame.getHeight() * scale)), true);
        }
    }
}
