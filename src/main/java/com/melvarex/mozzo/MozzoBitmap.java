package com.melvarex.mozzo;

import android.graphics.Bitmap;

/**
 * A decoded bitmap held by MozzoBitmapManager; lock is set while a caller draws it, and the
 * manager frees only unlocked bitmaps.
 */
public class MozzoBitmap {
	public Bitmap bmp;
	public int width;
	public int height;
	/**
	 * Volatile, because callers clear it outside the manager's lock while the manager reads it to
	 * decide what to free.
	 */
	public volatile boolean lock;

	public MozzoBitmap(Bitmap bmp) {
		this.bmp = bmp;
		this.width = bmp.getWidth();
		this.height = bmp.getHeight();
	}
}
