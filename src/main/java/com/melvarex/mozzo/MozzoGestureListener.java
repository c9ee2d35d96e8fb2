package com.melvarex.mozzo;

/**
 * Gestures found by MozzoGestureFilter. Scroll deltas are the distance moved since the last
 * call, positive when the finger goes left or up; velocities are in pixels per second.
 */
public interface MozzoGestureListener {
	/**
	 * Values of direction in onSwipe.
	 */
	public static final int SWIPE_UP = 1;
	public static final int SWIPE_DOWN = 2;
	public static final int SWIPE_LEFT = 3;
	public static final int SWIPE_RIGHT = 4;

	/**
	 * startX and startY are where the finger went down.
	 */
	public void onSwipe(int direction, float startX, float startY, float velocityX, float velocityY);
	public void onDoubleTap(float x, float y);
	public void onScale(float x, float y, float scale);
	public void onScroll(float deltaX, float deltaY, float startX, float startY);
	public void onSingleTap(float x, float y);
	public void onTouchUp();
	public void onTouchDown(float x, float y);
}
