/*
 * Tests UsbDeviceConfig's size list and first-size choice, and how WifiDeviceConfig parses a
 * "WIDTHxHEIGHT" string. sizes() builds Size objects from format, width and height triples, and
 * text() prints each one as "format:size" so that whole lists can be compared as one string.
 */
package com.torrelin.baselib.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.serenegiant.usb.Size;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** USB camera size rules and Wi-Fi resolution parsing. */
@RunWith(RobolectricTestRunner.class)
public class DeviceConfigTest {

    /**
     * The expected strings below print YUV sizes as 4 and MJPEG sizes as 6.
     */
    private static final int Y = GlobalState.FORMAT_YUV, M = GlobalState.FORMAT_MJPEG;

    @Test
    public void usbSizesAreSortedDeduplicatedAndMjpegPreferred() {
        // A camera offering most sizes in both formats, the YUV one listed first.
        UsbDeviceConfig both = new UsbDeviceConfig(sizes(M, 1920, 1080, Y, 640, 480, M, 1280, 720, M, 640, 480,
                Y, 1280, 720, M, 320, 240, M, 1280, 720));
        // Because MJPEG sizes exist, the YUV ones are dropped. The second 1280x720 is removed, and
        // the rest are sorted by width in ascending order.
        assertEquals("[6:320x240, 6:640x480, 6:1280x720, 6:1920x1080]", text(both.getSupportSizes()));
        // Without MJPEG the YUV sizes stay.
        UsbDeviceConfig yuv = new UsbDeviceConfig(sizes(Y, 1280, 720, Y, 640, 480, Y, 640, 480));
        // The duplicate 640x480 is dropped and the sizes come out in ascending order.
        assertEquals("[4:640x480, 4:1280x720]", text(yuv.getSupportSizes()));
    }

    @Test
    public void usbFirstSizeIsNarrowestFrom640To1280ElseNarrowest() {
        UsbDeviceConfig config = new UsbDeviceConfig(sizes(M, 1920, 1080, M, 800, 600, M, 320, 240, M, 1280, 720));
        // Of 800x600 and 1280x720, which fall in the 640 to 1280 range, 800 is the narrowest.
        assertEquals("800x600", config.getFirstSize().toString());
        // Picking the first size also makes it the current one.
        assertSame(config.getFirstSize(), config.getCurSize());
        // No width lies between 640 and 1280, so the narrowest size overall, 320x240, is chosen.
        assertEquals("320x240", new UsbDeviceConfig(sizes(M, 1920, 1080, M, 320, 240)).getFirstSize().toString());
        // An empty list gives null.
        assertNull(new UsbDeviceConfig(sizes()).getFirstSize());
    }

    @Test
    public void wifiResolutionTextGivesWidthAndHeight() {
        WifiDeviceConfig config = new WifiDeviceConfig();
        config.setCurWifiResolution("1280x720");
        assertEquals(1280, config.wifiResolutionWidth);
        assertEquals(720, config.wifiResolutionHeight);
        // No "x", or nothing after it: the numbers stay.
        config.setCurWifiResolution("720P");
        config.setCurWifiResolution("1920x");
        config.setCurWifiResolution(null);
        // null is stored as the current resolution, but the parsed numbers stay as they were.
        assertNull(config.curWifiResolution);
        assertEquals(1280, config.wifiResolutionWidth);
        assertEquals(720, config.wifiResolutionHeight);
        // A bad number resets both.
        config.setCurWifiResolution("HDx720");
        assertEquals("HDx720", config.curWifiResolution);
        // "HD" is not a number, so both numbers reset to 0 while the text is kept.
        assertEquals(0, config.wifiResolutionWidth);
        assertEquals(0, config.wifiResolutionHeight);
    }

    static List<Size> sizes(int... typeWidthHeight) {
        List<Size> list = new ArrayList<>();
        // The values are read in steps of three. A length that is not a multiple of 3 would read
        // past the end of the array.
        for (int i = 0; i < typeWidthHeight.length; i += 3) {
            list.add(new Size(typeWidthHeight[i], typeWidthHeight[i + 1], typeWidthHeight[i + 2]));
        }
        return list;
    }

    static String text(List<Size> list) {
        List<String> out = new ArrayList<>();
        for (Size s : list) {
            // Each size is printed as its format, a colon, then its toString, for example
            // "6:320x240".
            out.add(s.type + ":" + s);
        }
        return Arrays.toString(out.toArray());
    }
}
