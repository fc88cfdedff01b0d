package com.zxm.netty1.netty;

public class ParseUtil {

    /**
     * Upper-case hex pairs separated by spaces, e.g. "FF FE 00 06".
     */
    public static String byteToHexString(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < bytes.length; i++) {
            if (i > 0) {
                sb.append(' ');
            }
            // Masking with 0xFF stops sign extension, so byte -2 prints as FE rather than
            // FFFFFFFE.
            sb.append(String.format("%02X", bytes[i] & 0xFF));
        }
        return sb.toString();
    }
}
