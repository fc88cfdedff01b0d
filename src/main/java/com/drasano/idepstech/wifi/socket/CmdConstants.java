/*
 * Shared protocol values: the two-byte frame header that DataBox scans for, the direction pairs,
 * message ids and ask types placed into frames by the AbsSendData subclasses.
 */
package com.drasano.idepstech.wifi.socket;

public final class CmdConstants {
    public static final byte[] REQUEST_HEADER=new byte[]{(byte) 0xFF, (byte) 0xFE};

    public static final byte[] ENDOSCOPE_TO_APP=new byte[]{0x01, 0x02};
    public static final byte[] APP_TO_ENDOSCOPE=new byte[]{0x02, 0x01};

    public static final byte MSG_ID_GET_VERSION=0x01;
    public static final byte MSG_ID_SET_RESOLUTION=0x02;
    public static final byte MSG_ID_SET_CAMERA_ROTATE=0x03;

    public static final byte ASK_TYPE_REQUEST=0x01;
    public static final byte ASK_TYPE_ANSWER=0x02;
}
