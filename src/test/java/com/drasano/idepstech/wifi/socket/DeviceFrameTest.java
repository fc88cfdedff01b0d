/*
 * Tests how device commands are framed and how DataBox picks whole frames out of a byte stream. A
 * frame is FF FE, source 02 and destination 01, a two-byte length, msgId, askType, content, and a
 * check byte. The length is the content length plus 3, and the check byte is the XOR of everything
 * from the length through the content. The stream test builds garbage, good frames, one frame with
 * a spoiled check byte, and empty frames. It feeds them to DataBox split at every position and
 * byte by byte, and expects the same five frames each time.
 */
package com.drasano.idepstech.wifi.socket;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Framed device commands (header, src/dest, length, msgId, askType, content, XOR check byte)
 * and DataBox finding the checked frames in a byte stream.
 */
public class DeviceFrameTest {

    @Test
    public void commandsAreFramedWithLengthAndCheckByte() {
        // Version carries three zero content bytes, so its length is 3 + 3 = 6. Its check byte is
        // 00 ^ 06 ^ 01 ^ 01 ^ 0 ^ 0 ^ 0 = 06.
        assertArrayEquals(bytes(0xFF, 0xFE, 0x02, 0x01, 0x00, 0x06, 0x01, 0x01, 0, 0, 0, 0x06),
                new SendGetVersion().getBytes());
        // 1280 = 0x0500, 720 = 0x02D0
        assertArrayEquals(bytes(0xFF, 0xFE, 0x02, 0x01, 0x00, 0x07, 0x02, 0x01, 0x05, 0x00, 0x02, 0xD0, 0xD3),
                new SendSetResolution((short) 1280, (short) 720).getBytes());
        // 180 is sent as content 02. The check byte is 00 ^ 04 ^ 03 ^ 01 ^ 02 = 04.
        assertArrayEquals(bytes(0xFF, 0xFE, 0x02, 0x01, 0x00, 0x04, 0x03, 0x01, 0x02, 0x04),
                new SendSetCameraRotate(180).getBytes());
        // Angles other than 90, 180 and 270 are sent as 0.
        assertArrayEquals(bytes(0xFF, 0xFE, 0x02, 0x01, 0x00, 0x04, 0x03, 0x01, 0x00, 0x06),
                new SendSetCameraRotate(45).getBytes());
    }

    @Test
    public void dataBoxFindsCheckedFramesInAStreamSplitAnywhere() throws Exception {
        byte[] version = new SendGetVersion().getBytes();
        byte[] resolution = new SendSetResolution((short) 640, (short) 480).getBytes();
        byte[] rotate = new SendSetCameraRotate(90).getBytes();
        byte[] badRotate = new SendSetCameraRotate(270).getBytes();
        // Flipping bits in the check byte makes the check fail, so DataBox must drop this frame.
        badRotate[badRotate.length - 1] ^= 0x5A;
        // The shortest frame (no content, 9 bytes), right before another frame and at the end.
        byte[] empty = bytes(0xFF, 0xFE, 0x02, 0x01, 0x00, 0x03, 0x01, 0x01, 0x03);
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // The leading garbage has FF and FE separated by other bytes, so they do not form a header
        // and must be skipped.
        stream.write(bytes(0x13, 0xFF, 0x00, 0x37, 0xFE));
        for (byte[] part : new byte[][]{version, badRotate, empty, resolution, rotate, empty}) {
            stream.write(part);
        }
        byte[] all = stream.toByteArray();
        List<byte[]> expected = Arrays.asList(version, empty, resolution, rotate, empty);

        // Each split covers every cut from 0 to all.length, including an empty first or second
        // write.
        for (int split = 0; split <= all.length; split++) {
            List<byte[]> got = new ArrayList<>();
            DataBox box = new DataBox(got::add);
            box.write(Arrays.copyOfRange(all, 0, split));
            box.write(Arrays.copyOfRange(all, split, all.length));
            assertFrames("split at " + split, expected, got);
        }
        List<byte[]> got = new ArrayList<>();
        DataBox box = new DataBox(got::add);
        // Feeding one byte per write makes DataBox hold partial frames across every boundary.
        for (byte b : all) {
            box.write(new byte[]{b});
        }
        assertFrames("byte by byte", expected, got);
    }

    private static void assertFrames(String message, List<byte[]> expected, List<byte[]> got) {
        // The count is checked first, so missing or extra frames fail before the contents are
        // compared.
        assertEquals(message, expected.size(), got.size());
        for (int i = 0; i < expected.size(); i++) {
            assertArrayEquals(message, expected.get(i), got.get(i));
        }
    }

    /**
     * Each int is cast to a byte, which keeps its low 8 bits, so values such as 0xFF can be
     * written as is.
     */
    private static byte[] bytes(int... values) {
        byte[] b = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            b[i] = (byte) values[i];
        }
        return b;
    }
}
