/*
 * Reuses the landscape photo viewer but shows the status bar and pads layoutTop by the status bar
 * height, which comes from NotchTools, so the top bar sits below the status bar.
 */
package com.drasano.idepstech;

import android.os.Bundle;

import notchtools.geek.com.notchtools.NotchTools;

public class PhotoViewerActivity extends PhotoViewerLandscapeActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStateBarShow(true);
        int statusHeight = NotchTools.getFullScreenTools().getStatusHeight(getWindow());
        layoutTop.setPadding(0,statusHeight,0,0);
    }
}
