package com.drasano.udp;

import java.util.Arrays;

/**
 * Parses the camera's datagrams: power states (0x50, s) and JPEG chunks (0x40, frameId(2, big
 * endian), chunkIndex, chunkCount, payload). Chunks are joined in index order into one JPEG; an
 * incomplete frame is dropped as soon as a chunk of another frame arrives. Called from the UDP
 * receive thread, and the listener is called on it.
 */
public class UdpReceiveParser {
    private static final byte TYPE_JPEG = 0x40;
    private static final byte TYPE_POWER = 0x50;
    private static final int JPEG_HEADER = 5;
    private static volatile UdpReceiveParser instance;
    private volatile onParseResultListener listener;
    /**
     * -1 never equals a 16-bit frame id, so the first chunk always starts a new frame.
     */
    private int frameId = -1;
    private byte[][] chunks;
    private int chunkReceived;

    public static UdpReceiveParser getInstance() {
        if (instance == null) {
            synchronized (UdpReceiveParser.class) {
                if (instance == null) {
                    instance = new UdpReceiveParser();
                }
            }
        }
        return instance;
    }

    public void setParseResultListener(onParseResultListener listener) {
        this.listener = listener;
    }

    /**
     * Takes the first len bytes of one datagram. Unknown or short datagrams are ignored.
     */
    public void parse(byte[] data, int len) {
        if (len >= 2 && data[0] == TYPE_POWER) {
            onParseResultListener l = listener;
            if (l != null && data[1] == 0) {
                l.onNormal();
            } else if (l != null && data[1] == 1) {
                l.onLowPower();
            }
        } else if (len > JPEG_HEADER && data[0] == TYPE_JPEG) {
            // Big-endian: bytes 0x01 0x02 give frame id 258.
            int id = ((data[1] & 0xff) << 8) | (data[2] & 0xff);
            int index = data[3] & 0xff;
            int count = data[4] & 0xff;
            // Also rejects count 0, since index is never negative.
            if (index >= count) {
                return;
            }
            // The same id with a different chunk count also restarts collection.
            if (id != frameId || chunks == null || chunks.length != count) {
                frameId = id;
                chunks = new byte[count][];
                chunkReceived = 0;
            }
            // A repeated chunk is neither stored again nor counted twice.
            if (chunks[index] == null) {
                chunks[index] = Arrays.copyOfRange(data, JPEG_HEADER, len);
                chunkReceived++;
            }
            if (chunkReceived == count) {
                byte[] jpeg = join(chunks);
                // After delivery, a later chunk with the same id starts a new collection.
                chunks = null;
                onParseResultListener l = listener;
                if (l != null) {
                    l.onJpegData(jpeg, (short) jpeg.length);
                }
            }
        }
    }

    private byte[] join(byte[][] parts) {
        int length = 0;
        for (byte[] part : parts) {
            length += part.length;
        }
        byte[] out = new byte[length];
        int pos = 0;
        for (byte[] part : parts) {
            System.arraycopy(part, 0, out, pos, part.length);
            pos += part.length;
        }
        return out;
    }

    public interface onParseResultListener {
        void onJpegData(byte[] jpeg, short length);

        void onLowPower();

        void onNormal();
    }
}
