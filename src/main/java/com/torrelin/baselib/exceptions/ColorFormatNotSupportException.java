/*
 * Checked exception for an unsupported color format; getMessage returns the given string, or null
 * after the no-argument constructor.
 */
package com.torrelin.baselib.exceptions;

public class ColorFormatNotSupportException extends Exception {
	private String error;

	public ColorFormatNotSupportException() {

	}

	public ColorFormatNotSupportException(String error) {
		this.error = error;
	}

	@Override
	public String getMessage() {
		return error;
	}
}
