/*
 * Callbacks reporting a USB camera's connection and preview progress to an observer.
 */
package com.drasano.idepstech.interfaces;

public interface IUsbCameraStateListener {
    void onConnect();

    void onDisconnect();

    void onPreviewStart();

    void onPreviewing();
}
