/*
 * Declares the operations for a camera: preview, photo and video capture reported through
 * listeners, mirroring, resolution and audio switching, and hooks that an activity forwards from
 * its own lifecycle.
 */
package com.drasano.idepstech.interfaces;

import com.torrelin.baselib.listeners.OnPreviewCloseListener;
import com.torrelin.baselib.listeners.OnRecordingStateListener;
import com.torrelin.baselib.listeners.OnTakePhotoStateListener;

public interface ICameraController {
    void takePicture(OnTakePhotoStateListener listener);

    void startPreview();

    /**
     * Stopping the preview reports completion through the listener rather than by returning.
     */
    void stopPreview(OnPreviewCloseListener listener);

    void setMirror(boolean isMirror);

    void startRecording(OnRecordingStateListener listener);

    void stopRecording();

    boolean isRecord();

    void onActivityDestroy();
    void onActivityResume();
    void onActivityPause();


    boolean isPreviewing();

    void onRecordError();

    void switchResolution();

    boolean isMirror();

    void rotateVideo();

    void saveVideoToGallery();

    void switchAudio(boolean enabled);

    int getRecordTime();
}
