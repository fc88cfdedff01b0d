/*
 * Callbacks for a recording session: start, end, elapsed seconds, resolution change and error.
 */
package com.torrelin.baselib.listeners;

public interface OnRecordingStateListener {

	void OnRecordStart();

	void OnRecordEnd();

	void OnRecordProgress(int secondPassed);

	void onRecordResolutionChanged();

	void onError(String error);
}
