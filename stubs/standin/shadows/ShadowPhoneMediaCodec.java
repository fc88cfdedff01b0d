// Stand-in for the phone's H.264 encoder. Robolectric's MediaCodec shadow passes input through to
// output, but its buffers hold 512 bytes while the app queues whole YUV frames; this shadow sizes
// the buffers for the configured frame before the codec starts.
package standin.shadows;

import android.media.MediaCodec;
import android.media.MediaCrypto;
import android.view.Surface;

import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.util.ReflectionHelpers;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

@Implements(MediaCodec.class)
public class ShadowPhoneMediaCodec extends ShadowMediaCodec {

    @Implementation
    @Override
    protected void native_configure(String[] keys, Object[] values, Surface surface, MediaCrypto crypto,
                                    @ClassName("android.os.IHwBinder") Object descramblerBinder, int flags) {
        int width = 0, height = 0;
        for (int i = 0; i < keys.length; i++) {
            if ("width".equals(keys[i])) {
                width = ((Number) values[i]).intValue();
            } else if ("height".equals(keys[i])) {
                height = ((Number) values[i]).intValue();
            }
        }
        // One YUV 4:2:0 frame, with room for odd sizes.
        int size = (width + 1) * (height + 1) * 3 / 2;
        if (size > 512) {
            replace(ReflectionHelpers.<ByteBuffer[]>getField(this, "inputBuffers"), size);
            replace(ReflectionHelpers.<ByteBuffer[]>getField(this, "outputBuffers"), size);
        }
        super.native_configure(keys, values, surface, crypto, descramblerBinder, flags);
    }

    private static void replace(ByteBuffer[] buffers, int size) {
        for (int i = 0; i < buffers.length; i++) {
            buffers[i] = ByteBuffer.allocateDirect(size).order(ByteOrder.LITTLE_ENDIAN);
        }
    }
}
