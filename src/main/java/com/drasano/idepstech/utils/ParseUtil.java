package com.drasano.idepstech.utils;

/**
 * Hex dump for the debug send/receive views.
 */
public class ParseUtil {

    /**
     * Upper-case hex pairs, each followed by a space, e.g. "FF FE 00 06 ".
     */
    public static String byteToHexString(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02X ", b & 0xFF));
        }
        return sb.toString();
    }
}
