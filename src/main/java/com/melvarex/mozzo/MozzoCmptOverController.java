package com.melvarex.mozzo;

import android.view.View;

/**
 * A component laid over the reader: the reader measures and lays it out, and offers it each
 * gesture first; a gesture method returns true when it consumed the gesture.
 */
public interface MozzoCmptOverController {
	public void layout(MozzoReaderController mag);
	public void measure(MozzoReaderController mag, int width, int height);
	public void destroy();
	public View getView();
	public boolean onSingleTap(float x, float y);
	public boolean onDoubleTap(float x, float y);
	public boolean onScroll(float deltaX, float deltaY, float startX, float startY);
	public boolean onScale(float x, float y, float factor);
	public boolean onSwipe(int direction, float startX, float startY, float velocityX, float velocityY);
}
