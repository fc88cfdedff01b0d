// Stand-in for the phone's media codec list: Robolectric's phone has no codecs, while the app
// needs an H.264 encoder (YuvFormatUtil.init, RecordManager). Robolectric shadow of
// android.media.MediaCodecList listing one video/avc encoder.
package standin.shadows;

import android.media.MediaCodecInfo;
import android.media.MediaCodecInfo.CodecCapabilities;
import android.media.MediaCodecInfo.CodecProfileLevel;
import android.media.MediaCodecList;
import android.media.MediaFormat;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.MediaCodecInfoBuilder;

import java.util.HashMap;
import java.util.Map;

/**
 * One encoder, "c2.standin.avc.encoder": video/avc up to 1920x1080, colour formats 21
 * (YUV420SemiPlanar) and 19 (YUV420Planar), baseline profile level 4.1.
 */
@Implements(MediaCodecList.class)
public class ShadowPhoneMediaCodecList {

    @Implementation
    protected static int native_getCodecCount() {
        return 1;
    }

    @Implementation
    protected static MediaCodecInfo getNewCodecInfoAt(int index) {
        CodecProfileLevel level = new CodecProfileLevel();
        level.profile = CodecProfileLevel.AVCProfileBaseline;
        level.level = CodecProfileLevel.AVCLevel41;
        CodecCapabilities capabilities = MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                .setMediaFormat(MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1920, 1080))
                .setIsEncoder(true)
                .setProfileLevels(new CodecProfileLevel[]{level})
                .setColorFormats(new int[]{
                        CodecCapabilities.COLOR_FormatYUV420SemiPlanar,
                        CodecCapabilities.COLOR_FormatYUV420Planar})
                .build();
        return MediaCodecInfoBuilder.newBuilder()
                .setName("c2.standin.avc.encoder")
                .setIsEncoder(true)
                .setIsSoftwareOnly(true)
                .setCapabilities(capabilities)
                .build();
    }

    @Implementation
    protected static Map<String, Object> native_getGlobalSettings() {
        return new HashMap<>();
    }
}
