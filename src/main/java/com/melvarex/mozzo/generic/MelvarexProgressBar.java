/*
 * Draws three rounded layers in order: the full background, then the filled share with a lighter
 * stripe over it, then the border on top. percent is volatile so another thread can set it, but
 * the bar only repaints when it is invalidated.
 */
package com.melvarex.mozzo.generic;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.RectF;
import android.view.View;

/** A download bar filled to percent (0 to 1), drawn like the bars over the covers. */
public class MelvarexProgressBar extends View {

	public volatile float percent = 0;

	private final Paint paint = new Paint();
	private final RectF rect = new RectF();

	public MelvarexProgressBar(Context context) {
		super(context);
		paint.setAntiAlias(true);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int w = getWidth();
		int h = getHeight();
		paint.setStyle(Style.FILL);
		paint.setColor(GenericConsts.DOWNLOAD_BACK_COLOR);
		// One pixel comes off each size so the stroke stays inside the view.
		rect.set(0, 0, w - 1, h - 1);
		canvas.drawRoundRect(rect, 4, 4, paint);
		if (percent > 0) {
			// Clamped so values past 1 stay inside the bar. At 0.5 on a 201-pixel bar, the fill
			// ends at 200 × 0.5 = 100.
			float p = Math.min(1f, percent);
			paint.setColor(GenericConsts.DOWNLOAD_MAIN_COLOR);
			rect.set(0, 0, (w - 1) * p, h - 1);
			canvas.drawRoundRect(rect, 4, 4, paint);
			paint.setColor(GenericConsts.DOWNLOAD_SECOND_COLOR);
			// The stripe runs from a quarter to half the height. Its right edge never falls below
			// x=2, so tiny percentages give zero width rather than a reversed rectangle.
			rect.set(2, h / 4f, Math.max(2, (w - 3) * p), h / 2f);
			canvas.drawRoundRect(rect, 4, 4, paint);
		}
		paint.setColor(GenericConsts.DOWNLOAD_BORDER_COLOR);
		paint.setStyle(Style.STROKE);
		rect.set(0, 0, w - 1, h - 1);
		canvas.drawRoundRect(rect, 4, 4, paint);
	}
}
