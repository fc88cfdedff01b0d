package com.drasano.idepstech.view.photoview;

import android.view.View;

/**
 * A single tap on a PhotoView, with the tap position in view coordinates.
 */
public interface OnViewTapListener {
    /**
     * x and y are the tap event's getX and getY.
     */
    void onViewTap(View view, float x, float y);
}
