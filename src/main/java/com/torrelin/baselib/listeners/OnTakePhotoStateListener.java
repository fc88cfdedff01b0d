/*
 * Photo-capture callbacks: capture start, a success flag and an error message.
 */
package com.torrelin.baselib.listeners;

public interface OnTakePhotoStateListener {

	void onTakePhoto(boolean isSuccess);

	void onStart();

	void onError(String error);

}
