/*
 * Picks a YUV layout for encoding. It asks MediaCodecList for the first encoder that accepts
 * video/avc, then maps the first color format it reports that is one of four known ones onto
 * GlobalState.YUV_FORMAT.
 */
package com.drasano.idepstech.wifi;

import android.media.MediaCodecInfo;
import android.media.MediaCodecList;

import com.torrelin.baselib.config.GlobalState;

public class YuvFormatUtil {

    /**
     * Color formats supported by the first H.264 encoder found.
     *
     * @return the encoder's supported color formats
     */
    public static int[] getColorFormats() {
        int numCodecs = MediaCodecList.getCodecCount();
        MediaCodecInfo codecInfo = null;
        // The codecInfo == null condition stops the scan at the first matching encoder; if none
        // exists, codecInfo stays null and the capability lookup below throws a
        // NullPointerException.
        for (int i = 0; i < numCodecs && codecInfo == null; i++) {
            MediaCodecInfo info = MediaCodecList.getCodecInfoAt(i);
            if (!info.isEncoder()) {
                continue;
            }
            String[] types = info.getSupportedTypes();
            boolean found = false;
            for (int j = 0; j < types.length && !found; j++) {
                if (types[j].equals("video/avc")) {
                    found = true;
                }
            }
            if (!found)
                continue;
            codecInfo = info;
        }

        // Find a color profile that the codec supports
        MediaCodecInfo.CodecCapabilities capabilities = codecInfo.getCapabilitiesForType("video/avc");
        return capabilities.colorFormats;
    }

    public static GlobalState.YUV_FORMAT init() {
        int[] colorFormats = getColorFormats();
        // The encoder's own list order decides the result: a list of SemiPlanar then Planar yields
        // NV12.
        for (int colorFormat : colorFormats) {
            switch (colorFormat) {
                case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedSemiPlanar:
                    return GlobalState.YUV_FORMAT.NV21;
                case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar:
                    return GlobalState.YUV_FORMAT.YUV420;
                case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedPlanar:
                    return GlobalState.YUV_FORMAT.YV12;
                case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar:
                    return GlobalState.YUV_FORMAT.NV12;
            }
        }
        // Returned when none of the four formats is listed, so callers must handle null.
        return null;
    }
}
