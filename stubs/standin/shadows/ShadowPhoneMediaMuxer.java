// Stand-in for the phone's MP4 muxer. Robolectric's MediaMuxer shadow writes the raw samples and
// its MediaMetadataRetriever knows only registered files; this shadow notes the track size and the
// sample times, and on stop registers duration, width and height for the file, as a real MP4 would
// carry them, and its duration with the phone's media player.
package standin.shadows;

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
        // The phone's player can then play the file for as long.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(track.path), new ShadowMediaPlayer.MediaInfo((int) durationMs, 0));
    }

    private static class Track {
        final String path;
        int width, height;
        int samples;
        long firstUs, lastUs;

        Track(String path) {
            this.path = path;
        }
    }
}
