/*
 * Shows a centred info panel as a rounded gradient card. The card carries a credit logo, an
 * optional signature logo with a "powered" caption, device icons, the version text and a round
 * close button on its top-right corner, plus a list of associated apps when the content store has
 * any. The constructor builds the children and decides once whether the app list exists. onLayout
 * derives the showIcons bit flags from the controller's content store and sizes every child from
 * the shorter side of the bounds. The panel's onDraw reads hasAssociatedApps and showIcons to
 * place its logos and icons. The gesture methods pass events to the app list only when it exists,
 * and a tap outside the card closes the popup through the controller.
 */
package com.melvarex.mozzo.generic;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.BitmapShader;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Shader.TileMode;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.melvarex.mozzo.MozzoBitmap;
import com.melvarex.mozzo.MozzoBitmapManager;
import com.melvarex.mozzo.MozzoConsts;
import com.melvarex.mozzo.utils.MozzoHardwareAcc;

public class InfoPopup extends ViewGroup {

	/**
	 * Child that does all of the card's drawing; its bounds also serve as the hit area in
	 * onSingleTap and as the anchor for the close button.
	 */
	private View panel;
	private LibraryController controller;
	private Button close = null;
	/**
	 * Set only in the constructor; when true, associatedAppView is non-null, and both the layout
	 * branch and the logo sizes in onDraw follow it.
	 */
	private boolean hasAssociatedApps;
	private AssociatedAppList associatedAppView = null;
	private Context context;

	/**
	 * Bit 1 means the free-device icon is drawn and bit 2 the reader-device icon; onLayout
	 * rebuilds it whenever the bounds change.
	 */
	private int showIcons = 0;
	/**
	 * Shared by every draw in the panel, so each shader and mask filter is cleared right after use
	 * to keep it from leaking into later draws.
	 */
	private Paint paint = new Paint();
	private Matrix matrix = new Matrix();

	public InfoPopup(Context context, LibraryController controller) {
		super(context);
		this.controller = controller;
		this.context = context;
		setClickable(true);

		panel = new View(context) {
			@Override
			public void onDraw(Canvas canvas) {
				int w = getWidth();
				int h = getHeight();

				paint.setColor(Color.BLACK);
				paint.setStyle(Style.FILL);
				// The first round rect is a blurred black shadow that reaches the bottom edge,
				// while the gradient body stops 8 px higher, so the shadow shows beneath it.
				paint.setMaskFilter(new BlurMaskFilter(4, BlurMaskFilter.Blur.NORMAL));

				canvas.drawRoundRect(new RectF(4, 8, w - 4, h), 16, 16, paint);

				paint.setMaskFilter(null);
				// The gradient runs from 0 to h - 8, matching the body's height so both colours
				// span exactly the visible card.
				Shader gradient = new LinearGradient(0f, 0f, 0f, h - 8, GenericConsts.DOWNLOAD_PANEL_COLOR_1, GenericConsts.DOWNLOAD_PANEL_COLOR_2, TileMode.REPEAT);
				paint.setAntiAlias(true);
				paint.setShader(gradient);

				canvas.drawRoundRect(new RectF(4, 0, w - 4, h - 8), 16, 16, paint);
				paint.setShader(null);

				// A null result just skips the logo; after drawing, each fetched bitmap has its
				// lock flag cleared.
				MozzoBitmap logo = MozzoBitmapManager.instance.getFromResources(GenericConsts.RES_DRAW_LOGO_CREDIT);
				if (logo != null) {

					int hLogo;
					int hCenter;
					// Smaller logo placed higher when the associated applications list is shown
					if (hasAssociatedApps) {
						hLogo = getHeight() / 6;
						hCenter = getHeight() / 9;
					} else {
						hLogo = getHeight() / 3;
						hCenter = getHeight() / 4;
					}

					// Width comes from the aspect ratio; if it overflows, the width drops to 3/4
					// of the panel. Example: a 300x100 logo in a 500x600 panel gives hLogo 200 and
					// wLogo 600, so wLogo becomes 375 and hLogo 125.
					int wLogo = logo.width * hLogo / logo.height;

					if (wLogo > getWidth()) {
						wLogo = getWidth() * 3 / 4;
						hLogo = logo.height * wLogo / logo.width;
					}

					// Shift the logo up and shrink it so there is space for the device icons
					// But only if icons are necessary
					if (showIcons != 0) {
						// With icons and apps, the height is fixed at 1/10 of the panel and the
						// centre sits at the same value, so the logo hugs the top.
						if (hasAssociatedApps) {
							hLogo = getHeight() / 10;
							hCenter = hLogo;

							wLogo = logo.width * hLogo / logo.height;
						} else {
							// 5% smaller logo
							hLogo -= getHeight() * 5 / 100;
							// 5% higher center
							hCenter -= getHeight() * 5 / 100;
							// Example without apps and a panel height of 600: hLogo 200 becomes
							// 170 and hCenter 150 becomes 120, with the width recomputed from the
							// new height.
							wLogo = logo.width * hLogo / logo.height;
						}
					}

					// With the signature hidden, the credit logo takes the vertical centre of the
					// card instead.
					if (!GenericConsts.SHOW_MOZZO_SIGNATURE)
						hCenter = getHeight() >> 1;

					matrix.reset();
					matrix.setScale((float) wLogo / logo.width, (float) hLogo / logo.height);
					// The translation centres the scaled logo horizontally and puts its vertical
					// midpoint at hCenter.
					matrix.postTranslate((getWidth() - wLogo) >> 1, (hCenter) - (hLogo >> 1));

					// Draw through a shader when hardware acceleration is active
					if (MozzoHardwareAcc.isHardwareAccelerated(this)) {
						// With hardware acceleration, the bitmap is drawn as a clamped shader
						// filling a rect that matches the scaled logo exactly; the local matrix
						// maps the bitmap into that rect.
						BitmapShader shader = new BitmapShader(logo.bmp, TileMode.CLAMP, TileMode.CLAMP);
						shader.setLocalMatrix(matrix);
						paint.setShader(shader);
						canvas.drawRect((((getWidth() - wLogo) >> 1)), (hCenter) - (hLogo >> 1), ((getWidth() - wLogo) >> 1) + wLogo, (hCenter) - (hLogo >> 1) + hLogo, paint);
						paint.setShader(null);
					} else {
						paint.setFilterBitmap(GenericConsts.FILTER_BITMAP_STORE_DEFAULT);
						canvas.drawBitmap(logo.bmp, matrix, paint);
					}
					logo.lock = false;
				}

				// Cleared so the signature block below is skipped when the signature is turned
				// off.
				logo = null;
				if (GenericConsts.SHOW_MOZZO_SIGNATURE)
					logo = MozzoBitmapManager.instance.getFromResources(GenericConsts.RES_DRAW_LOGO_MOZZO);

				if (logo != null) {
					int hLogo;
					int hCenter;
					if (hasAssociatedApps) {
						hLogo = getHeight() / 6;
						// The signature sits in the lower part of the card, centred at 3/4 of the
						// height, or at 8/9 with apps.
						hCenter = getHeight() * 8 / 9;
					} else {
						hLogo = getHeight() / 3;
						hCenter = getHeight() * 3 / 4;
					}

					int wLogo = logo.width * hLogo / logo.height;

					if (wLogo > getWidth()) {
						wLogo = getWidth() * 3 / 4;
						hLogo = logo.height * wLogo / logo.width;
					}

					// Shift the logo up and shrink it so there is space for the device icons
					// But only if icons are necessary
					if (showIcons != 0) {
						if (hasAssociatedApps) {
							hLogo = getHeight() / 10;
							// Center at 70% of the panel height
							hCenter = getHeight() * 70 / 100;
							wLogo = logo.width * hLogo / logo.height;
						} else {
							// 5% smaller logo
							hLogo -= getHeight() * 5 / 100;
							// 15% higher center for the Mozzo logo
							hCenter -= getHeight() * 15 / 100;
							wLogo = logo.width * hLogo / logo.height;
						}
					}

					matrix.reset();
					matrix.setScale((float) wLogo / logo.width, (float) hLogo / logo.height);
					matrix.postTranslate((getWidth() - wLogo) >> 1, (hCenter) - (hLogo >> 1));

					// The logo's top edge, kept so the caption can be placed above it.
					int top = hCenter - (hLogo >> 1);

					// Draw through a shader when hardware acceleration is active
					if (MozzoHardwareAcc.isHardwareAccelerated(this)) {
						BitmapShader shader = new BitmapShader(logo.bmp, TileMode.CLAMP, TileMode.CLAMP);
						shader.setLocalMatrix(matrix);
						paint.setShader(shader);
						canvas.drawRect((((getWidth() - wLogo) >> 1)), (hCenter) - (hLogo >> 1), ((getWidth() - wLogo) >> 1) + wLogo, (hCenter) - (hLogo >> 1) + hLogo, paint);
						paint.setShader(null);
					} else {
						paint.setFilterBitmap(GenericConsts.FILTER_BITMAP_STORE_DEFAULT);
						canvas.drawBitmap(logo.bmp, matrix, paint);
					}
					logo.lock = false;

					int hText = getHeight() / 24;

					Rect bounds = new Rect();
					paint.setTextSize(hText);
					paint.setAntiAlias(true);
					paint.setColor(Color.WHITE);
					paint.getTextBounds(GenericConsts.POWERED, 0, GenericConsts.POWERED.length(), bounds);
					// The text baseline sits one text-height above the logo's top, so the caption
					// ends just over the logo.
					canvas.drawText(GenericConsts.POWERED, (getWidth() - bounds.width()) >> 1, top - bounds.height(), paint);
				}

				if ((showIcons & 1) == 1) {
					// The free-device icon is anchored at the bottom-left with 12 px padding and
					// scaled to 18% or 23% of the panel height. The percentage is taken in
					// integers before the division. Example: a height of 600 and no apps give 138
					// / logo.height.
					logo = MozzoBitmapManager.instance.getFromResources(GenericConsts.RES_DRAW_FREE_DEVICE);
					float scale;
					if (logo != null) {

						if (hasAssociatedApps) {
							// Icon is 18% of the panel height
							scale = (float) (getHeight() * 18 / 100) / logo.height;

						} else {
							// Icon is 23% of the panel height
							scale = (float) (getHeight() * 23 / 100) / logo.height;
						}

						// - 12 for the padding
						int topLogo = (int) (getHeight() - scale * logo.height) - 12;

						matrix.reset();
						matrix.setScale(scale, scale);
						matrix.postTranslate(12, topLogo);

						// Draw through a shader from Honeycomb on
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
							BitmapShader shader = new BitmapShader(logo.bmp, TileMode.CLAMP, TileMode.CLAMP);
							shader.setLocalMatrix(matrix);
							paint.setShader(shader);
							canvas.drawRect(12, topLogo, 12 + (scale * logo.width), topLogo + scale * logo.height, paint);
							paint.setShader(null);
						} else {
							paint.setFilterBitmap(GenericConsts.FILTER_BITMAP_STORE_DEFAULT);
							canvas.drawBitmap(logo.bmp, matrix, paint);
						}
						logo.lock = false;
					}
				}
				if ((showIcons & 2) == 2) {
					logo = MozzoBitmapManager.instance.getFromResources(GenericConsts.RES_DRAW_MOZZOREADER_DEVICE);
					float scale;
					if (logo != null) {

						if (hasAssociatedApps) {
							// Icon is 18% of the panel height
							scale = (float) (getHeight() * 18 / 100) / logo.height;

						} else {
							// Icon is 23% of the panel height
							scale = (float) (getHeight() * 23 / 100) / logo.height;
						}

						// - 12 for the padding
						int topLogo = (int) (getHeight() - scale * logo.height) - 12;
						// When both icons show, the second one starts 12 px to the right of the
						// first. Example: scale 0.5 and width 100 give a leftShift of 62, so its
						// left edge is at 74.
						int leftShift = (int) ((showIcons & 1) == 1 ? 12 + scale * logo.width : 0);

						// 12 for padding
						matrix.reset();
						matrix.setScale(scale, scale);
						matrix.postTranslate(12 + leftShift, topLogo);

						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
							BitmapShader shader = new BitmapShader(logo.bmp, TileMode.CLAMP, TileMode.CLAMP);
							shader.setLocalMatrix(matrix);
							paint.setShader(shader);
							canvas.drawRect(12 + leftShift, topLogo, 12 + leftShift + (scale * logo.width), topLogo + scale * logo.height, paint);
							paint.setShader(null);
						} else {
							paint.setFilterBitmap(GenericConsts.FILTER_BITMAP_STORE_DEFAULT);
							canvas.drawBitmap(logo.bmp, matrix, paint);
						}
						logo.lock = false;
					}
				}

				// Draw version
				int hText;
				// Large and bigger screens get a smaller text fraction, 1/36 instead of 1/24 of
				// the panel height.
				if ((context.getApplicationContext().getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE) {
					hText = getHeight() / 36;
				} else {
					hText = getHeight() / 24;
				}

				Rect bounds = new Rect();
				paint.setTextSize(hText);
				paint.setAntiAlias(true);
				paint.setColor(Color.WHITE);
				paint.getTextBounds(GenericConsts.READER_VERSION_NAME, 0, GenericConsts.READER_VERSION_NAME.length(), bounds);
				// The version text is anchored at the bottom-right, with 15 px right margin and
				// about 5 px plus its own height above the bottom.
				canvas.drawText(GenericConsts.READER_VERSION_NAME, getWidth() - bounds.width() - 15, getHeight() - bounds.height() - 5, paint);
			}
		};

		close = new Button(context) {
			@Override
			public void onDraw(Canvas canvas) {
				// The close bitmap is stretched non-uniformly to fill the button's bounds.
				MozzoBitmap ibmp = MozzoBitmapManager.instance.getFromResources(MozzoConsts.RES_DRAW_CLOSE);
				if (ibmp != null) {
					Matrix m = new Matrix();
					m.setScale((float) getWidth() / ibmp.width, (float) getHeight() / ibmp.height);
					// Draw through a shader when hardware acceleration is active
					if (MozzoHardwareAcc.isHardwareAccelerated(this)) {
						BitmapShader shader = new BitmapShader(ibmp.bmp, TileMode.CLAMP, TileMode.CLAMP);
						Paint rpaint = new Paint();
						shader.setLocalMatrix(m);
						rpaint.setShader(shader);
						canvas.drawRect(0f, 0f, (float) getWidth(), (float) getHeight(), rpaint);
					} else {
						Paint rpaint = new Paint();
						rpaint.setFilterBitmap(GenericConsts.FILTER_BITMAP_STORE);
						canvas.drawBitmap(ibmp.bmp, m, rpaint);
					}
					ibmp.lock = false;
				}
			}
		};
		// The background drawable draws nothing itself; it only posts a redraw on each state
		// change (for example press) and returns false.
		close.setBackgroundDrawable(new StateListDrawable() {
			@Override
			protected synchronized boolean onStateChange(int[] states) {
				postInvalidate();
				return false;
			}
		});
		close.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Closing is left to the controller; this view never removes itself.
				InfoPopup.this.controller.closeInfoPopup();
			}
		});
		// A ViewGroup skips onDraw by default, so drawing is switched on for both this group and
		// the panel.
		panel.setWillNotDraw(false);
		setWillNotDraw(false);
		// Children draw in the order they are added: the close button and the app list are added
		// after the panel, so they appear on top of it.
		addView(panel);
		addView(close);

		// If there are associated applications, display them
		if (controller.contentStore != null && controller.contentStore.associatedApplications != null && controller.contentStore.associatedApplications.length() > 0) {
			hasAssociatedApps = true;
			associatedAppView = new AssociatedAppList(context, controller);
			addView(associatedAppView);
		} else {
			hasAssociatedApps = false;
		}

	}

	@Override
	protected void onLayout(boolean bChanged, int left, int top, int right, int bottom) {
		// All sizing, including the showIcons flags, runs only when the bounds change, so content
		// store changes alone do not refresh the layout.
		if (bChanged) {
			// w starts as the shorter side of the bounds, so the card fits in both orientations.
			int w = right - left > bottom - top ? bottom - top : right - left;
			int h;

			showIcons = 0;

			if (controller.contentStore != null && controller.contentStore.isFreeDevice) {
				showIcons |= 1;
			}
			if (controller.contentStore != null && controller.contentStore.isMozzoReaderDevice) {
				showIcons |= 2;
			}

			if (!hasAssociatedApps) {
				// No apps: 2/3 of the width without icons, 7/8 with icons
				if (showIcons == 0) {
					// Example without apps or icons: a shorter side of 900 gives a card of
					// 600x450; with icons it grows to 787x590.
					w = w * 2 / 3;
					h = w * 3 / 4;
				} else {
					w = w * 7 / 8;
					h = w * 3 / 4;
				}

			} else {
				// We do have apps
				h = w * 9 / 10;
				w = w * 8 / 10;

				if (associatedAppView != null) {
					int heightShift = 0;
					// Icons are displayed
					if (showIcons != 0) {
						heightShift = h / 10;
					}

					// The list takes half the card height, minus a tenth when icons need space.
					// Example: h 900 with icons gives a shift of 90 and originalHeight 360.
					int originalHeight = h / 2 - heightShift;

					if (!GenericConsts.SHOW_MOZZO_SIGNATURE) {
						// Without the signature, the list is h/5 taller, and its top is still
						// computed from originalHeight, so the extra height extends downward into
						// the freed space.
						int topAssociatedAppView = ((((bottom - top) - originalHeight) >> 1) - heightShift) - (h / 24);
						associatedAppView.measure(MeasureSpec.makeMeasureSpec(w * 8 / 10, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(originalHeight + h / 5, MeasureSpec.EXACTLY));
						associatedAppView.layout((right - left - associatedAppView.getMeasuredWidth()) >> 1, (topAssociatedAppView), ((right - left + associatedAppView.getMeasuredWidth())) >> 1,
								(topAssociatedAppView + associatedAppView.getMeasuredHeight()));
					} else {
						associatedAppView.measure(MeasureSpec.makeMeasureSpec(w * 8 / 10, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(originalHeight, MeasureSpec.EXACTLY));
						// With the signature, the list is centred vertically, then raised by the
						// icon shift and by h/24. Its width is always 8/10 of the card width.
						associatedAppView.layout((right - left - associatedAppView.getMeasuredWidth()) >> 1, (((bottom - top - associatedAppView.getMeasuredHeight()) >> 1) - heightShift) - (h / 24),
								((right - left + associatedAppView.getMeasuredWidth())) >> 1, (((bottom - top + associatedAppView.getMeasuredHeight())) >> 1) - heightShift - (h / 24));
					}
				}
			}

			panel.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
			panel.layout((right - left - panel.getMeasuredWidth()) >> 1, (bottom - top - panel.getMeasuredHeight()) >> 1, (right - left + panel.getMeasuredWidth()) >> 1,
					(bottom - top + panel.getMeasuredHeight()) >> 1);

			// The close button is a square a tenth of the card width, centred on the card's
			// top-right corner so half of it hangs outside.
			close.measure(MeasureSpec.makeMeasureSpec(w / 10, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(w / 10, MeasureSpec.EXACTLY));
			close.layout(panel.getRight() - (close.getMeasuredWidth() >> 1), panel.getTop() - (close.getMeasuredHeight() >> 1),
					panel.getRight() + (close.getMeasuredWidth() >> 1), panel.getTop() + (close.getMeasuredHeight() >> 1));
		}
	}

	public void onSingleTap(float x, float y) {
		// Taps are in this group's coordinates, matching the panel's left/top/right/bottom; any
		// point outside the card closes the popup.
		if (x < panel.getLeft() || x > panel.getRight() || y < panel.getTop() || y > panel.getBottom())
			controller.closeInfoPopup();

		// If we have some associated applications, we send the event to associated app view
		if (hasAssociatedApps && associatedAppView.contains(x, y)) {
			associatedAppView.onSingleTap(x, y);
		}
	}

	public void onSwipe(int orientation, float x, float y, float dx, float dy) {
		// Swipes are only passed on when they start inside the list; otherwise they are ignored.
		if (hasAssociatedApps && associatedAppView.contains(x, y)) {
			associatedAppView.onSwipe(orientation, x, y, dx, dy);
		}
	}

	public void onScroll(float dx, float dy, float x, float y) {
		if (hasAssociatedApps && associatedAppView.contains(x, y)) {
			associatedAppView.onScroll(dx, dy, x, y);
		}
	}

	public void onTouchUp() {
		// Touch-up is forwarded whenever the list exists, without any hit test.
		if (hasAssociatedApps) {
			associatedAppView.onTouchUp();
		}
	}
}
