/*
 * Feeds every touch to a GestureDetector whose callbacks report single taps to the listener and
 * zoom on double taps. The zoom is the view's own scale, not an image matrix, so the whole view
 * grows.
 */
package com.drasano.idepstech.view.photoview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * Image view for the picture pager: a single tap is reported to the tap listener, a double tap
 * toggles a 2x zoom about the tapped point.
 */
public class PhotoView extends AppCompatImageView {

    private OnViewTapListener tapListener;
    private final GestureDetector detector;

    public PhotoView(Context context) {
        this(context, null);
    }

    public PhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        detector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Claiming the down event keeps the detector receiving the rest of the gesture,
                // which it needs to tell single taps from double taps.
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                if (tapListener != null) {
                    tapListener.onViewTap(PhotoView.this, e.getX(), e.getY());
                }
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // Toggles the zoom: any scale above 1 goes back to 1, otherwise to 2. Putting the
                // pivot at the tap keeps that point still, so a tap at (100, 50) stays under the
                // finger while the view doubles around it.
                float scale = getScaleX() > 1f ? 1f : 2f;
                setPivotX(e.getX());
                setPivotY(e.getY());
                setScaleX(scale);
                setScaleY(scale);
                return true;
            }
        });
    }

    public void setOnViewTapListener(OnViewTapListener listener) {
        tapListener = listener;
    }

    public boolean isImageLoaded() {
        return getDrawable() != null;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return detector.onTouchEvent(event) || super.onTouchEvent(event);
    }

    /**
     * Drops the image and the listener.
     */
    public void destroy() {
        setImageDrawable(null);
        tapListener = null;
    }
}
