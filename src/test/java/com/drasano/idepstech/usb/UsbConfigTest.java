/*
 * Checks how UsbConfig handles a camera's reported sizes. It sorts them by width then height,
 * removes repeats across formats, and picks a first size that also becomes the current one. A
 * second test feeds three overlapping runs of sizes, so ties on width must be broken by height.
 */
package com.drasano.idepstech.usb;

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

/** UsbConfig sorts by width and height, drops repeated sizes (any format) and picks the first size. */
@RunWith(RobolectricTestRunner.class)
public class UsbConfigTest {

    @Test
    public void sizesAreSortedDeduplicatedAndFirstSizePicked() {
        // 640x480 appears twice, under format codes 4 and 6, yet it shows once in the result.
        List<Size> list = new ArrayList<>(Arrays.asList(new Size(6, 1920, 1080), new Size(4, 640, 480),
                new Size(6, 320, 240), new Size(6, 640, 480), new Size(6, 1280, 720)));
        UsbConfig config = new UsbConfig(list);
        assertEquals("[320x240, 640x480, 1280x720, 1920x1080]", config.getSupportSizes().toString());
        // The pick is 640x480, not the smallest size 320x240, so it is not just the head of the
        // sorted list. With only 1920x1080 and 320x240 on offer, it becomes 320x240.
        assertEquals("640x480", config.getFirstSize().toString());
        // Picking the first size also makes it the current one.
        assertSame(config.getFirstSize(), config.getCurSize());

        UsbConfig outside = new UsbConfig(new ArrayList<>(Arrays.asList(new Size(6, 1920, 1080), new Size(6, 320, 240))));
        assertEquals("320x240", outside.getFirstSize().toString());
        // With no sizes there is no first size, but setCurSize still stores whatever size it is
        // given.
        UsbConfig empty = new UsbConfig(new ArrayList<Size>());
        empty.setCurSize(new Size(6, 800, 600));
        assertNull(empty.getFirstSize());
        assertEquals("800x600", empty.getCurSize().toString());
    }

    @Test
    public void manySizesSharingWidthsSortByWidthThenHeight() {
        // Widths 640, 800 and 1280 repeat with different heights, so the order must be decided by
        // height within a width.
        int[] w = {160, 176, 320, 352, 640, 640, 800, 800, 1024, 1280, 1280, 1280, 1600, 1920, 2048, 2592};
        int[] h = {120, 144, 240, 288, 360, 480, 480, 600, 768, 720, 960, 1024, 1200, 1080, 1536, 1944};
        // Three formats, each listing some of these sizes from small to large.
        List<Size> list = new ArrayList<>();
        // The half-open ranges [0,8), [0,16) and [3,11) give 8 + 16 + 8 = 32 entries, which must
        // reduce to the 16 distinct sizes.
        for (int[] range : new int[][]{{0, 8}, {0, 16}, {3, 11}}) {
            for (int i = range[0]; i < range[1]; i++) {
                list.add(new Size(6, w[i], h[i]));
            }
        }
        List<Size> sizes = new UsbConfig(list).getSupportSizes();
        assertEquals(16, sizes.size());
        for (int i = 0; i < 16; i++) {
            assertEquals(w[i] + "x" + h[i], sizes.get(i).toString());
        }
    }
}
