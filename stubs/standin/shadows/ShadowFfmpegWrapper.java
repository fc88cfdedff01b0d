// Stand-in for the native decoder library (libffmpeg) behind com.tortenia.ffmpegLib.ffmpegWrapper,
// which cannot load on the JVM. Robolectric shadow: it replaces the System.loadLibrary block and
// the native the app calls.
package standin.shadows;

import com.tortenia.ffmpegLib.ffDecodeFrame;
import com.tortenia.ffmpegLib.ffmpegWrapper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(ffmpegWrapper.class)
public class ShadowFfmpegWrapper {

    protected static void __staticInitializer__() {
    }

    /**
     * The frame the (stand-in) native player decoded last, or null.
     */
    @Implementation
    protected ffDecodeFrame naGetDecodeFrame() {
        return ShadowNativePlayer.getLastFrame();
    }
}
