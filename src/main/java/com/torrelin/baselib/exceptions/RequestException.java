package com.torrelin.baselib.exceptions;

/**
 * A request (identified by its request type) whose reply carried an error code.
 */
public class RequestException extends Exception {
	private int reqType;
	private int code;

	public RequestException(int reqType, int code) {
		this.reqType = reqType;
		this.code = code;
	}

	public int getCode() {
		return code;
	}

	@Override
	public String getMessage() {
		// For example, reqType 1003 and code 2 give "request 1003 failed with code 2".
		return "request " + reqType + " failed with code " + code;
	}
}
