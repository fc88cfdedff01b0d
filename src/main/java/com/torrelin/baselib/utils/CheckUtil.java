package com.torrelin.baselib.utils;

public class CheckUtil {

	/**
	 * XOR of all bytes. AbsSendData builds the frame's check byte with it and DataBox verifies with
	 * it, both over the length field through the content.
	 */
	public static byte getCheckCode(byte[] bytes) {
		// An empty array gives 0. For example, {0x01, 0x03} gives 0x02.
		byte code = 0;
		for (byte b : bytes) {
			code ^= b;
		}
		return code;
	}
}
