/*
 * Callbacks for preview shutdown: it either closed or failed with a message.
 */
package com.torrelin.baselib.listeners;

public interface OnPreviewCloseListener {
	void onClosed();
	void onError(String msg);
}
