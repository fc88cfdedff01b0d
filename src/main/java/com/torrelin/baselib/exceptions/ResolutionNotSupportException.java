/*
 * Checked exception for an unsupported resolution; getMessage returns the given string, or null
 * after the no-argument constructor.
 */
package com.torrelin.baselib.exceptions;

public class ResolutionNotSupportException extends Exception {
	private String error;

	public ResolutionNotSupportException() {

	}

	public ResolutionNotSupportException(String error) {
		this.error = error;
	}

	@Override
	public String getMessage() {
		return error;
	}
}
