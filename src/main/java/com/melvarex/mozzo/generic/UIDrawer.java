package com.melvarex.mozzo.generic;

import android.graphics.Canvas;
import android.graphics.Rect;

/**
 * Draws a UI element onto a canvas at a position, in the selected or normal state; the overloads
 * differ in the extra context they take.
 */
public interface UIDrawer {
	public abstract void draw(Canvas canvas, boolean selected, int left, int top, String libVersion);
	public abstract void draw(Canvas canvas, boolean selected, int left, int top, Rect clipRect);
	public abstract void draw(Canvas canvas, boolean selected, int shift,
			int total);
}
