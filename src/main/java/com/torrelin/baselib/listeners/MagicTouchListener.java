/*
 * Turns raw touch events into two callbacks, a quick tap and a pinch-zoom percentage. The mode
 * field carries state between events: the first finger starts a drag, a second finger switches to
 * zoom and records the starting finger distance, and lifting a finger resets it. onTouch returns
 * true, so the view consumes every event it receives.
 */
package com.torrelin.baselib.listeners;

import android.graphics.PointF;
import android.view.MotionEvent;
import android.view.View;

public class MagicTouchListener implements View.OnTouchListener {

	private OnEventListener scaleListener;
	private static final int MODE_DRAG = 1;
	private static final int MODE_ZOOM = 2;

	private int mode = 0;

	// Remember some things for zooming
	private float startDis;
	private PointF midPoint;
	private PointF startPoint = new PointF();

	// 记录手指按下的时间
	private long startTime;

	public MagicTouchListener(OnEventListener l) {
		this.scaleListener=l;
	}

	@Override public boolean onTouch(View v, MotionEvent event) {
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN:
				mode = MODE_DRAG;
				startPoint.set(event.getX(), event.getY());
				startTime = System.currentTimeMillis();
				break;
			case MotionEvent.ACTION_POINTER_DOWN:
				mode = MODE_ZOOM;
				startDis = distance(event);
				if (startDis > 10f) {
					midPoint = mid(event);
				}
				break;
			case MotionEvent.ACTION_UP:
				// A tap fires only when the last finger lifts within 600 ms of the first touch.
				// Lifting a second finger first sets mode to 0 and so cancels the tap.
				if(mode!=0 && System.currentTimeMillis() - startTime < 600){
					scaleListener.onSingleClicked();
				}
				mode = 0;
				break;
			case MotionEvent.ACTION_POINTER_UP:
				mode = 0;
				break;
			case MotionEvent.ACTION_MOVE:
				if (mode == MODE_DRAG) {
					float x=event.getX() - startPoint.x; // 得到x轴的移动距离
					float y=event.getY() - startPoint.y; // 得到y轴的移动距离
				} else if (mode == MODE_ZOOM) {
					float newDist = distance(event);
					if (newDist > 20f) {
						// Scale is the current finger distance as a percent of the starting one:
						// fingers moving from 200 px to 400 px apart give 200, which
						// calScalePercent maps to 20.
						int scale = (int) ((newDist * 100) / startDis);
						int newScale = calScalePercent(scale);
						scaleListener.onTouchScale(newScale);
					}
				}
				break;
		}
		return true;
	}

	/**
	 * 计算两个手指间的距离
	 */
	private float distance(MotionEvent event) {
		float x = event.getX(1) - event.getX(0);
		float y = event.getY(1) - event.getY(0);
		return (float) Math.sqrt(x * x + y * y);
	}

	/**
	 * 计算出两个手指的中点
	 */
	private PointF mid(MotionEvent event) {
		float x = (event.getX(1) + event.getX(0)) / 2;
		float y = (event.getY(1) + event.getY(0)) / 2;
		PointF point = new PointF(x, y);
		return point;
	}

	/**
	 * Above 100 the spread is compressed fivefold, so 600 becomes 100. At or below 100 it returns
	 * the plain difference, so pinching in from 100 to 50 gives -50.
	 */
	private int calScalePercent(int spreadPercent) {
		if (spreadPercent > 100) return (spreadPercent - 100) * 100 / 500;
		return spreadPercent - 100;
	}


	public interface OnEventListener {
		void onSingleClicked();
		void onTouchScale(int percent);
	}
}
