/*
 * Tests YuvFormatUtil.init, which picks the app's YUV format from the color formats of the first
 * AVC encoder that the device's codec list offers. formatOf replaces Robolectric's static codec
 * list with three codecs, whose encoder formats vary by case, and calls init. The test restores
 * the original list afterwards so that other tests see the usual codecs.
 */
package com.drasano.idepstech.wifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.media.MediaCodecInfo;
import android.media.MediaCodecInfo.CodecCapabilities;
import android.media.MediaCodecList;
import android.media.MediaFormat;

import com.torrelin.baselib.config.GlobalState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.util.ReflectionHelpers;

/** The colour format is the first of the H.264 encoder's formats that the app handles. */
@RunWith(RobolectricTestRunner.class)
public class YuvFormatUtilTest {

    private static final int FLEXIBLE = CodecCapabilities.COLOR_FormatYUV420Flexible;
    private static final int SURFACE = CodecCapabilities.COLOR_FormatSurface;

    @Test
    public void firstHandledFormatOfTheFirstAvcEncoderWins() {
        // Asking for the count makes MediaCodecList fill its static array before the test saves
        // it.
        MediaCodecList.getCodecCount();
        MediaCodecInfo[] phone = ReflectionHelpers.getStaticField(MediaCodecList.class, "sRegularCodecInfos");
        try {
            // FLEXIBLE is not one the app handles, so 39 is the first handled format and gives
            // NV21.
            assertEquals(GlobalState.YUV_FORMAT.NV21, formatOf(new int[]{FLEXIBLE, 39, 21}));
            // The decoder and the HEVC encoder both offer 21, yet the result here is YV12, which
            // shows that only the AVC encoder counts.
            assertEquals(GlobalState.YUV_FORMAT.YV12, formatOf(new int[]{20, 19}));
            assertEquals(GlobalState.YUV_FORMAT.YUV420, formatOf(new int[]{SURFACE, 19, 21}));
            assertEquals(GlobalState.YUV_FORMAT.NV12, formatOf(new int[]{21, 39}));
            // With no handled format, init returns null.
            assertNull(formatOf(new int[]{SURFACE, FLEXIBLE}));
        } finally {
            // The original codec list is put back even when an assertion fails.
            ReflectionHelpers.setStaticField(MediaCodecList.class, "sRegularCodecInfos", phone);
        }
    }

    /** The phone lists an AVC decoder and an HEVC encoder (both offering NV12) before the AVC encoder. */
    private static GlobalState.YUV_FORMAT formatOf(int[] encoderFormats) {
        ReflectionHelpers.setStaticField(MediaCodecList.class, "sRegularCodecInfos", new MediaCodecInfo[]{
                codec("avc.decoder", MediaFormat.MIMETYPE_VIDEO_AVC, false, new int[]{21}),
                codec("hevc.encoder", MediaFormat.MIMETYPE_VIDEO_HEVC, true, new int[]{21}),
                codec("avc.encoder", MediaFormat.MIMETYPE_VIDEO_AVC, true, encoderFormats)});
        return YuvFormatUtil.init();
    }

    private static MediaCodecInfo codec(String name, String mime, boolean encoder, int[] formats) {
        return MediaCodecInfoBuilder.newBuilder().setName(name).setIsEncoder(encoder)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(MediaFormat.createVideoFormat(mime, 1920, 1080))
                        .setIsEncoder(encoder).setColorFormats(formats).build())
                .build();
    }
}
