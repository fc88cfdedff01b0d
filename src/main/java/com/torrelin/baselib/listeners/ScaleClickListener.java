/*
 * Runs the subclass's onClick at once, then plays a press animation. The view shrinks to 85% size
 * and 90% opacity over 150 ms, and its end action restores full size and opacity over another 150
 * ms.
 */
package com.torrelin.baselib.listeners;

import android.view.View;

public abstract class ScaleClickListener implements View.OnClickListener {

	@Override
	public void onClick(final View view) {
		onClick();
		view.animate().scaleX(0.85f).scaleY(0.85f).alpha(0.9f).setDuration(150).withEndAction(new Runnable() {
			@Override
			public void run() {
				view.animate().scaleX(1).scaleY(1).alpha(1f).setDuration(150).start();
			}
		}).start();
	}

	public abstract void onClick();
}
