package com.melvarex.mozzo.generic;

import android.graphics.Canvas;
import android.graphics.Rect;

/**
 * Draws a UI element in place of the default art of a view of the given size; the overloads
 * differ in the extra context they take.
 */
public interface UIDrawer {
	public abstract void draw(Canvas canvas, boolean selected, int width, int height, String text);
	public abstract void draw(Canvas canvas, boolean landscape, int width, int height, Rect clipRect);
	public abstract void draw(Canvas canvas, boolean landscape, int width,
			int height);
}
