package com.torrelin.baselib.utils;

public class ParseUtil {

	/**
	 * Big-endian: byte 0 holds the high 8 bits.
	 */
	public static byte[] short2ByteArr(short value) {
		// For example, 0x1234 gives {0x12, 0x34}.
		return new byte[]{(byte) (value >> 8), (byte) value};
	}

	/**
	 * Inverse of short2ByteArr (big-endian, first two bytes).
	 */
	public static short byteArr2short(byte[] bytes) {
		// Needs at least two bytes. The result is signed: {0xFF, 0xFE} gives -2.
		return (short) (((bytes[0] & 0xFF) << 8) | (bytes[1] & 0xFF));
	}

	/**
	 * No argument may be null; the arrays are copied in order.
	 */
	public static byte[] concatAll(byte[] first, byte[]... rest) {
		int length = first.length;
		for (byte[] array : rest) {
			length += array.length;
		}
		byte[] result = new byte[length];
		System.arraycopy(first, 0, result, 0, first.length);
		int offset = first.length;
		for (byte[] array : rest) {
			System.arraycopy(array, 0, result, offset, array.length);
			offset += array.length;
		}
		return result;
	}

	/**
	 * Upper-case hex pairs, each followed by a space (the debug view appends them), e.g. "FF FE 00 06 ".
	 */
	public static String byteToHexString(byte[] bytes) {
		StringBuilder sb = new StringBuilder();
		for (byte b : bytes) {
			// & 0xFF keeps negative bytes to two digits: -1 prints as "FF ".
			sb.append(String.format("%02X ", b & 0xFF));
		}
		return sb.toString();
	}
}
