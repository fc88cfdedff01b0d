/*
 * Four slide helpers share one private slide method that moves a view vertically by its own
 * height. The remaining helpers are an endless rotation, an endless blink and a one-second
 * fade-out that reports to a listener.
 */
package com.drasano.idepstech.utils;

import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;

/**
 * View animations. Slide-ins set VISIBLE and slide-outs set GONE at once, so callers testing the
 * visibility see the new state immediately.
 */
public class AnimationUtil {

    /**
     * Slides last 300 ms.
     */
    private static final long DURATION = 300;

    public static void transOutBottom(View view) {
        slide(view, 0f, 1f, View.GONE);
    }

    public static void transInBottom(View view) {
        slide(view, 1f, 0f, View.VISIBLE);
    }

    public static void transOutTop(View view) {
        slide(view, 0f, -1f, View.GONE);
    }

    public static void transInTop(View view) {
        slide(view, -1f, 0f, View.VISIBLE);
    }

    /**
     * Vertical slide by fractions of the view's own height.
     */
    private static void slide(View view, float fromY, float toY, int visibility) {
        // Offsets are fractions of the view's height. For example, transOutBottom goes from 0 to
        // 1, moving down one full height, while transInTop starts one height above.
        TranslateAnimation anim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f,
                Animation.RELATIVE_TO_SELF, fromY, Animation.RELATIVE_TO_SELF, toY);
        anim.setDuration(DURATION);
        view.setVisibility(visibility);
        view.startAnimation(anim);
    }

    /**
     * Endless spin about the centre; stopped by clearAnimation.
     */
    public static void selfRotate(View view) {
        RotateAnimation anim = new RotateAnimation(0f, 360f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        anim.setDuration(1000);
        anim.setInterpolator(new LinearInterpolator());
        anim.setRepeatCount(Animation.INFINITE);
        view.startAnimation(anim);
    }

    /**
     * Endless blink; stopped by clearAnimation.
     */
    public static void alpha(View view) {
        AlphaAnimation anim = new AlphaAnimation(1f, 0.2f);
        anim.setDuration(500);
        // The alpha runs from 1 to 0.2 in 500 ms and then back, so one full blink takes one
        // second.
        anim.setRepeatMode(Animation.REVERSE);
        anim.setRepeatCount(Animation.INFINITE);
        view.startAnimation(anim);
    }

    public static void fadeOut(View view, Animation.AnimationListener listener) {
        AlphaAnimation anim = new AlphaAnimation(1f, 0f);
        anim.setDuration(1000);
        // The view stays fully transparent after the fade ends, although its visibility itself is
        // never changed.
        anim.setFillAfter(true);
        anim.setAnimationListener(listener);
        view.startAnimation(anim);
    }
}
