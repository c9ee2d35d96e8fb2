/*
 * Wraps a GestureDetector and a ScaleGestureDetector around one listener. Each event goes to the
 * scale detector first, and the plain detector sees it only while no pinch is in progress, so a
 * pinch produces no scrolls or flings. Every callback here returns true to claim the gesture.
 */
package com.melvarex.mozzo;

import android.app.Activity;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

/**
 * Turns an activity's touch events into the gestures of MozzoGestureListener.
 */
public class MozzoGestureFilter extends GestureDetector.SimpleOnGestureListener implements ScaleGestureDetector.OnScaleGestureListener {

	private final MozzoGestureListener listener;
	private final GestureDetector detector;
	private final ScaleGestureDetector scaleDetector;

	public MozzoGestureFilter(Activity activity, MozzoGestureListener listener) {
		this.listener = listener;
		this.detector = new GestureDetector(activity, this);
		this.detector.setOnDoubleTapListener(this);
		this.scaleDetector = new ScaleGestureDetector(activity, this);
	}

	public void onTouchEvent(MotionEvent me) {
		scaleDetector.onTouchEvent(me);
		if (!scaleDetector.isInProgress())
			detector.onTouchEvent(me);
		// ACTION_UP comes when the last finger lifts, and it is reported even during a pinch or
		// after a fling, so the listener can always end its tracking.
		if (me.getActionMasked() == MotionEvent.ACTION_UP)
			listener.onTouchUp();
	}

	@Override
	public boolean onDown(MotionEvent e) {
		// Reports where each touch begins, before any tap, scroll or fling of it.
		listener.onTouchDown(e.getX(), e.getY());
		return true;
	}

	/** A tap is reported as the finger lifts, before the views under it see their click. */
	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		listener.onSingleTap(e.getX(), e.getY());
		return true;
	}

	@Override
	public boolean onDoubleTap(MotionEvent e) {
		listener.onDoubleTap(e.getX(), e.getY());
		return true;
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		// e1 can be null when the detector missed the down event; the current event then serves as
		// the start point.
		MotionEvent start = e1 != null ? e1 : e2;
		listener.onScroll(distanceX, distanceY, start.getX(), start.getY());
		return true;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		MotionEvent start = e1 != null ? e1 : e2;
		int direction;
		// The larger axis wins. Velocities (-900, 300) give SWIPE_LEFT, and (200, 800) give
		// SWIPE_DOWN. Equal magnitudes count as vertical.
		if (Math.abs(velocityX) > Math.abs(velocityY))
			direction = velocityX < 0 ? MozzoGestureListener.SWIPE_LEFT : MozzoGestureListener.SWIPE_RIGHT;
		else
			direction = velocityY < 0 ? MozzoGestureListener.SWIPE_UP : MozzoGestureListener.SWIPE_DOWN;
		listener.onSwipe(direction, start.getX(), start.getY(), velocityX, velocityY);
		return true;
	}

	@Override
	public boolean onScale(ScaleGestureDetector detector) {
		listener.onScale(detector.getFocusX(), detector.getFocusY(), detector.getScaleFactor());
		return true;
	}

	@Override
	public boolean onScaleBegin(ScaleGestureDetector detector) {
		return true;
	}

	@Override
	public void onScaleEnd(ScaleGestureDetector detector) {
	}
}
