/*
 * Draws a scrolling bookshelf of issues inside a ViewGroup: a repeated shelf background, then for
 * each issue a cover (a PNG read from disk, or a grey placeholder with an animated ripple), a
 * title header and an optional download bar. It also places one action button and one delete
 * button over each cover. The shared scroll state is `offset`, which onScroll, onSwipe and
 * valueInterpolated change and clipOffset keeps in range. A background thread invalidates the view
 * every 30 ms and asks layoutButtons to copy `offset` into `offsetForDrawing`, so the next onDraw
 * paints covers at the same offset the buttons were placed at. setButtons builds `buttons` and
 * `deleteButtons` in the same order as `contentStore.storeIssues`, and layout, taps and deletion
 * all rely on that index match. onLayout must have run before any content is drawn or clipped.
 */
package com.melvarex.mozzo.generic;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader.TileMode;
import android.graphics.drawable.BitmapDrawable;
import android.os.RemoteException;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.widget.Button;

import com.melvarex.mozzo.MozzoBitmap;
import com.melvarex.mozzo.MozzoBitmapManager;
import com.melvarex.mozzo.data.MozzoIssue;
import com.melvarex.mozzo.utils.MozzoHardwareAcc;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Iterator;

public class KiosqueLibrary extends ViewGroup implements SimpleInterpolatorListener, AnimationListener, OnClickListener {

	/**
	 * onDraw reads `contentStore.ready` as soon as `kiosqueLoaded` is true, so this must be
	 * assigned by then.
	 */
	public ContentStore contentStore = null;
	public KiosqueController controller = null;

	public boolean kiosqueLoaded = false;

	/**
	 * Scroll position in pixels from the top of the first shelf; clipOffset keeps it between 0 and
	 * the height of all shelves minus the view height.
	 */
	public float offset = 0;
	/**
	 * Snapshot of `offset` taken by layoutButtons for the next frame; -1 means onDraw has used it
	 * and a new button layout may be scheduled.
	 */
	public float offsetForDrawing = -1;
	public float offsetInDrawing = 0;
	/**
	 * Offset of the previous frame, reused when no new snapshot has arrived.
	 */
	public float lastOffset = 0;

	/**
	 * Read once at construction; it selects shader-based drawing over drawBitmap in every drawing
	 * path except the unloaded background.
	 */
	private boolean hardwareAcc = false;

	/**
	 * Set in onLayout, in proportion to the view width with 768 pixels as the reference width.
	 */
	private int pageMaxWidth;
	private int pageMaxHeight;
	private int pagePerShelf;

	private int shelfHeight;
	private int shelfBase;
	private int shelfButtonBase;
	private int shelfThickness;

	/**
	 * Left and right x of each shelf column, stored as pairs: column k spans xPositions[2k] to
	 * xPositions[2k+1].
	 */
	private int[] xPositions;

	/**
	 * Ripple frame, added to RES_DRAW_RIPPLE_1; it steps by `rippleSens` once per frame and
	 * bounces between 17 and 69.
	 */
	private int nCurrentRipple = 17;
	private int rippleSens = 1;

	/**
	 * While either flag is true, covers are drawn without bitmap filtering.
	 */
	public boolean animating = false;
	public boolean scrolling = false;
	public Thread updateThread = null;

	/**
	 * Parallel lists: index n of each belongs to the issue at index n of `storeIssues`. The posted
	 * runnables that change or walk them synchronize on `buttons`.
	 */
	public ArrayList<KiosqueIssueButton> buttons = new ArrayList<KiosqueIssueButton>();
	public ArrayList<Button> deleteButtons = new ArrayList<Button>();

	/**
	 * Reused by onDraw so no paint objects are allocated per frame; the helper methods allocate
	 * their own.
	 */
	private Paint paint = new Paint();
	private Matrix m = new Matrix();
	private RectF r = new RectF();

	/**
	 * Ties a button to its issue; onClick tells it from a delete button by its exact class.
	 */
	private class KiosqueIssueButton extends MelvarexButton {
		public MozzoIssue issue = null;

		public KiosqueIssueButton(Context context, MozzoIssue issue) {
			super(context);
			this.issue = issue;
		}
	}

	/**
	 * Starts the refresh thread immediately; the thread only ends when it is interrupted during
	 * its sleep.
	 */
	public KiosqueLibrary(Context context, KiosqueController kiosqueController) {
		super(context);

		this.controller = kiosqueController;
		hardwareAcc = MozzoHardwareAcc.isHardwareAccelerated(this);

		this.updateThread = new Thread() {
			public void run() {
				while (true) {
					try {
						Thread.sleep(30);
					} catch (InterruptedException e) {
						return;
					}
					postInvalidate();

					// Schedules a new button layout only after onDraw has used the last snapshot,
					// so UI-thread posts do not pile up.
					if (offsetForDrawing == -1) {
						layoutButtons();
					}
				}
			}
		};

		this.updateThread.start();
		// ViewGroup skips onDraw by default; without this call nothing would be painted.
		this.setWillNotDraw(false);
	}

	/**
	 * Uses the snapshot from layoutButtons when one exists, so covers and buttons share one
	 * offset; otherwise it repeats the previous frame's offset.
	 */
	public void onDraw(Canvas canvas) {
		if (offsetForDrawing == -1)
			offsetInDrawing = lastOffset;
		else
			offsetInDrawing = offsetForDrawing;

		if (!kiosqueLoaded) {
			MozzoBitmap back = MozzoBitmapManager.instance.getFromResources(GenericConsts.RES_DRAW_BACK_KIOSQUE);

			if (back != null) {
				r.set(0, 0, getWidth(), getHeight());
				m.reset();
				// ScaleToFit.START keeps the aspect ratio and anchors the background at the
				// top-left corner.
				m.setRectToRect(new RectF(0, 0, back.width, back.height), r, Matrix.ScaleToFit.START);
				paint.setFilterBitmap(true);

				if (MozzoHardwareAcc.isHardwareAccelerated(this)) {
					BitmapShader shader = new BitmapShader(back.bmp, TileMode.CLAMP, TileMode.CLAMP);
					shader.setLocalMatrix(m);
					paint.setShader(shader);
					canvas.drawRect(r, paint);
				} else {
					paint.setShader(null);
					canvas.drawBitmap(back.bmp, m, paint);
				}

				// Clears the bitmap's lock flag once drawing with it is finished; every drawing
				// path here does the same.
				back.lock = false;
			}
		} else {
			MozzoBitmap bckShelf = MozzoBitmapManager.instance.getFromResources(GenericConsts.RES_DRAW_SHELF);

			if (bckShelf != null && bckShelf.bmp != null) {
				// Tile height is the shelf image scaled to the view width at the same aspect
				// ratio. A 768x345 image in a 480-pixel view gives 345*480/768 = 215.
				int h = (bckShelf.height * getWidth()) / bckShelf.width;
				// Starts the first tile above the top so the tiles move with the scroll. With an
				// offset of 500 and h = 215, 500 % 215 = 70, so tiles start at -70, 145, 360 and
				// so on until the bottom is passed.
				int offset = -(((int) offsetInDrawing) % h);

				while (offset < getHeight()) {
					r.set(0, offset, getWidth(), offset + h);
					m.reset();
					paint.setFilterBitmap(true);
					m.setScale(r.width() / bckShelf.width, r.height() / bckShelf.height);
					m.postTranslate(r.left, r.top);

					if (hardwareAcc) {
						BitmapShader shader = new BitmapShader(bckShelf.bmp, TileMode.CLAMP, TileMode.CLAMP);
						shader.setLocalMatrix(m);
						paint.setShader(shader);
						canvas.drawRect(r, paint);
					} else {
						paint.setShader(null);
						canvas.drawBitmap(bckShelf.bmp, m, paint);
					}

					offset += h;
				}

				bckShelf.lock = false;
			}

			// Until the store is ready, only the centred ripple animation is shown, and it
			// advances one frame per draw.
			if (!contentStore.ready) {
				MozzoBitmap ripple = MozzoBitmapManager.instance.getFromResources(GenericConsts.RES_DRAW_RIPPLE_1 + nCurrentRipple);

				nCurrentRipple += rippleSens;

				if (nCurrentRipple == 17) {
					rippleSens = 1;
				} else if (nCurrentRipple == 69) {
					rippleSens = -1;
				}

				if (ripple != null) {
					m.reset();
					paint.setFilterBitmap(GenericConsts.FILTER_BITMAP_STORE);
					m.postTranslate((((getWidth() - ripple.width) >> 1)), ((getHeight() - ripple.height) >> 1));

					if (hardwareAcc) {
						BitmapShader shader = new BitmapShader(ripple.bmp, TileMode.CLAMP, TileMode.CLAMP);
						shader.setLocalMatrix(m);
						paint.setShader(shader);
						canvas.drawRect(0, 0, getWidth(), getHeight(), paint);
					} else {
						paint.setShader(null);
						canvas.drawBitmap(ripple.bmp, m, paint);
					}

					ripple.lock = false;
				}
			} else {
				drawContents(canvas);
			}
		}

		// Clears the snapshot so the refresh thread posts another layoutButtons.
		lastOffset = offsetInDrawing;
		offsetForDrawing = -1;
	}

	/**
	 * Placeholder cover: a grey rectangle with a ripple square centred in it, its side a quarter
	 * of the cover width. For a 120x180 rect at (10,50), the side is 30 and the square starts at
	 * (55,125). It uses the current ripple frame without advancing it, because drawContents
	 * already advances it once per frame.
	 */
	private void drawGreyCover(Rect a_oDst, Canvas a_oCanvas, MozzoIssue issue) {
		Paint oPaint = new Paint();
		oPaint.setColor(0xFF444444);
		oPaint.setStyle(Style.FILL);
		a_oCanvas.drawRect(a_oDst, oPaint);

		MozzoBitmap ripple = MozzoBitmapManager.instance.getFromResources(GenericConsts.RES_DRAW_RIPPLE_1 + nCurrentRipple);

		if (ripple != null) {
			Paint paint = new Paint();
			Matrix m = new Matrix();
			RectF dst = new RectF();
			RectF src = new RectF(0, 0, ripple.width, ripple.height);

			paint.setFilterBitmap(GenericConsts.FILTER_BITMAP_STORE);
			dst.left = ((a_oDst.width() - (a_oDst.width() >> 2)) >> 1) + a_oDst.left;
			dst.right = dst.left + (a_oDst.width() >> 2);
			dst.top = ((a_oDst.height() - (a_oDst.width() >> 2)) >> 1) + a_oDst.top;
			dst.bottom = dst.top + (a_oDst.width() >> 2);
			m.setRectToRect(src, dst, Matrix.ScaleToFit.FILL);

			if (hardwareAcc) {
				BitmapShader shader = new BitmapShader(ripple.bmp, TileMode.CLAMP, TileMode.CLAMP);
				shader.setLocalMatrix(m);
				paint.setShader(shader);
				a_oCanvas.drawRect(0, 0, getWidth(), getHeight(), paint);
			} else {
				a_oCanvas.drawBitmap(ripple.bmp, m, paint);
			}

			ripple.lock = false;
		}

		drawHeaderTitle(a_oCanvas, a_oDst, a_oDst.height() >> 3, issue);
	}

	/**
	 * Asks the remote service for the lengths on every frame while the issue downloads. If the
	 * call fails, the error is logged and the previous lengths stay in use.
	 */
	private void drawDownloadBar(MozzoIssue currentIssue, Rect r, Canvas c) {
		if (currentIssue.downloading) {
			try {
				currentIssue.totalFileLength = controller.remoteService.getFileLength(currentIssue.contentId, null);
				currentIssue.currentTotalLength = controller.remoteService.getCurrentLength(currentIssue.contentId, null);
			} catch (RemoteException e) {
				Log.e("MOZZO", "RemoteException caught when asking download service for status on issue (when drawing contents in store component)", e);
			}

			//Draw download bar
			if (GenericConsts.DRAW_DOWNLOAD_ON_COVER) {
				// The percent is multiplied by the inner bar width. On a 120-pixel cover, 0.5 ends
				// the fill at left + 8 + 52.
				float fPercent = currentIssue.getDownloadedPercent();
				Paint p = new Paint();

				p.setAntiAlias(true);
				p.setColor(GenericConsts.DOWNLOAD_BACK_COLOR);
				p.setStyle(Style.FILL);
				c.drawRoundRect(new RectF(r.left + 8, r.bottom - 16, r.right - 8, r.bottom - 8), 4, 4, p);

				if (fPercent > 0) {
					p.setColor(GenericConsts.DOWNLOAD_MAIN_COLOR);
					c.drawRoundRect(new RectF(r.left + 8, r.bottom - 16, r.left + 8 + (r.right - r.left - 16) * fPercent, r.bottom - 8), 4, 4, p);

					p.setColor(GenericConsts.DOWNLOAD_SECOND_COLOR);
					// A thinner highlight strip, inset 2 pixels from the fill.
					c.drawRoundRect(new RectF(r.left + 10, r.bottom - 14, r.left + 4 + (r.right - r.left - 20) * fPercent, r.bottom - 12), 4, 4, p);
				}

				p.setColor(GenericConsts.DOWNLOAD_BORDER_COLOR);
				p.setStyle(Style.STROKE);
				c.drawRoundRect(new RectF(r.left + 8, r.bottom - 16, r.right - 8, r.bottom - 8), 4, 4, p);
			}
		}
	}

	/**
	 * Advances the ripple frame, then walks the issues in store order, filling each shelf left to
	 * right. `y` is the bottom of the current row's covers in view coordinates.
	 */
	private void drawContents(Canvas a_oCanvas) {
		nCurrentRipple += rippleSens;

		if (nCurrentRipple == 17) {
			rippleSens = 1;
		} else if (nCurrentRipple == 69) {
			rippleSens = -1;
		}

		synchronized (contentStore.LOCK_LIBRARY) {
			Iterator<MozzoIssue> i = contentStore.storeIssues.iterator();
			MozzoIssue currentIssue;

			int nCurrentIndex = 0;
			int y = shelfBase - (int) offsetInDrawing;
			int h = getHeight();
			Rect r;
			MozzoBitmap oLibBmp = null;

			while (i.hasNext()) {
				currentIssue = i.next();

				// Draws a cover only if its bottom is below the top edge and its top is above the
				// bottom edge. Skipped covers above the view still advance the column count.
				if (y > 0 && y - pageMaxHeight < h) {
					r = new Rect(xPositions[nCurrentIndex << 1], y - pageMaxHeight, xPositions[1 + (nCurrentIndex << 1)], y);

					try {

						// Covers are read from disk as the issue's contentId plus ".png"; if that
						// fails, the grey placeholder is drawn instead.
						oLibBmp = MozzoBitmapManager.instance.getFromHD(currentIssue.contentId + ".png");
					} catch (FileNotFoundException e) {
						oLibBmp = null;
					}
					if (oLibBmp != null) {
						drawRectKeepRatio(a_oCanvas, oLibBmp, r, currentIssue);
					} else {
						drawGreyCover(r, a_oCanvas, currentIssue);
					}

					drawDownloadBar(currentIssue, r, a_oCanvas);
				} else if (y - pageMaxHeight >= h) {
					return;
				}

				nCurrentIndex++;

				if (nCurrentIndex == pagePerShelf) {
					y += shelfHeight;
					nCurrentIndex = 0;
				}
			}
		}
	}

	/**
	 * draw a bitmap containing a front cover preview keeping ratio
	 * 
	 * @param a_oCanvas
	 *            the canvas
	 * @param a_oBitmap
	 *            the bitmap resource
	 * @param a_oDst
	 *            rectangle to draw img into
	 */
	public void drawRectKeepRatio(Canvas a_oCanvas, MozzoBitmap a_oBitmap, Rect a_oDst, MozzoIssue a_oIssue) {
		// Fits the bitmap inside the destination while keeping its ratio, centres it horizontally
		// and aligns it to the bottom so it rests on the shelf. A 600x800 bitmap in 120x180 gives
		// ratio 5, so it is drawn 120x160 with its top 20 pixels down.
		Paint oPaint = new Paint();
		Matrix oM = new Matrix();
		float fResizeRatio = (float) a_oBitmap.width / a_oDst.width();

		//Remove filtering on animation and scrolling for smoother library flowing
		if (!scrolling && !animating) {
			oPaint.setFilterBitmap(true);
		}

		// If fitting the width would make it too tall, the height decides instead. For a 300x900
		// bitmap in 120x180, ratio 5 gives 60x180, placed 30 pixels from the left.
		if (a_oBitmap.height / fResizeRatio > a_oDst.height())
			fResizeRatio = (float) a_oBitmap.height / a_oDst.height();

		int nNewWidth = (int) (a_oBitmap.width / fResizeRatio);
		int nNewHeight = (int) (a_oBitmap.height / fResizeRatio);
		Rect oDst = new Rect(((a_oDst.width() - nNewWidth) >> 1), ((a_oDst.height() - nNewHeight) >> 1), ((a_oDst.width() + nNewWidth) >> 1), ((a_oDst
				.height() + nNewHeight) >> 1));

		oM.setScale((float) oDst.width() / a_oBitmap.width, (float) oDst.height() / a_oBitmap.height);
		oM.postTranslate(a_oDst.left + oDst.left, a_oDst.bottom - oDst.height());

		// Converts oDst to view coordinates, for the shader rectangle and for the header placed
		// above the actual image.
		oDst.left += a_oDst.left;
		oDst.right += a_oDst.left;
		oDst.top = a_oDst.bottom - oDst.height();
		oDst.bottom = a_oDst.bottom;

		if (hardwareAcc) {
			BitmapShader oShader = new BitmapShader(a_oBitmap.bmp, TileMode.CLAMP, TileMode.CLAMP);
			oShader.setLocalMatrix(oM);
			oPaint.setShader(oShader);

			a_oCanvas.drawRect(oDst, oPaint);
		} else {
			a_oCanvas.drawBitmap(a_oBitmap.bmp, oM, oPaint);
		}

		// The header height comes from the slot height, and its position comes from the image
		// rectangle.
		drawHeaderTitle(a_oCanvas, oDst, a_oDst.height() >> 3, a_oIssue);

		a_oBitmap.lock = false;
	}

	/**
	 * draw the header of the cover above it
	 * 
	 * @param c
	 *            the canvas
	 * @param coverRect
	 *            rectangle of the cover
	 * @param headerHeight
	 *            height of the header
	 * @param issue
	 *            object representing the issue
	 */
	private void drawHeaderTitle(Canvas c, Rect coverRect, int headerHeight, MozzoIssue issue) {
		// Shows the issue description, or a date built from publicationDate. Note that it moves
		// coverRect.top up by headerHeight; callers afterwards use only that rect's left, right
		// and bottom.
		String sDescription = issue.description;
		int nYear;
		int nMonth;
		int nDay;

		if (sDescription == null || sDescription.length() == 0) {
			// No description: build one from the publication date (yyyy-MM-dd)
			nYear = Integer.parseInt(issue.publicationDate.substring(0, 4));
			// The month in the string is 1-based; GregorianCalendar months are 0-based, hence
			// nMonth - 1.
			nMonth = Integer.parseInt(issue.publicationDate.substring(5, 7));
			nDay = Integer.parseInt(issue.publicationDate.substring(8, 10));
			GregorianCalendar oCal = new GregorianCalendar(nYear, nMonth - 1, nDay);
			// Shifts the displayed date by the configured day and month delays before formatting
			// it.
			oCal.add(Calendar.DAY_OF_YEAR, GenericConsts.DAY_DELAY);
			oCal.add(Calendar.MONTH, GenericConsts.MONTH_DELAY);

			if (issue.periodicity.equals("Monthly")) {
				sDescription = DateFormat.format("MMMM yyyy", oCal).toString();
				sDescription = String.format("%s%s", Character.toUpperCase(sDescription.charAt(0)), sDescription.substring(1));
			} else if (issue.periodicity.equals("Weekly") || issue.periodicity.startsWith("Daily")) {
				sDescription = DateFormat.format("dd MMMM yyyy", oCal).toString();
				// In "dd MMMM yyyy", index 3 is the first letter of the month name, after the day
				// and a space.
				sDescription = String.format("%s%s%s", sDescription.substring(0, 3), Character.toUpperCase(sDescription.charAt(3)), sDescription.substring(4));
			} else {
				sDescription = DateFormat.format("MMMM yyyy", oCal).toString();
				sDescription = String.format("%s%s", Character.toUpperCase(sDescription.charAt(0)), sDescription.substring(1));
			}
		}

		// Capitalises the first character in every case, whether the text came from the
		// description or from the date.
		sDescription = String.format("%s%s", Character.toUpperCase(sDescription.charAt(0)), sDescription.substring(1));

		Paint oDrawPaint = new Paint();
		oDrawPaint.setColor(0xFF444444);
		oDrawPaint.setStyle(Style.FILL);
		coverRect.top -= headerHeight;

		c.drawRect(new Rect(coverRect.left, coverRect.top, coverRect.right, coverRect.top + headerHeight), oDrawPaint);

		oDrawPaint = new Paint();
		oDrawPaint.setColor(0xFFFFFFFF);
		oDrawPaint.setTextSize(headerHeight >> 1);
		oDrawPaint.setAntiAlias(true);
		float textWidth = oDrawPaint.measureText(sDescription);
		// Text size is half the header height. The text is centred horizontally with its baseline
		// three quarters down the header; for a 22-pixel header the size is 11 and the baseline is
		// at top + 5 + 11.
		c.drawText(sDescription, coverRect.left + ((coverRect.width() >> 1) - textWidth * .5f), coverRect.top + (headerHeight >> 2) + (headerHeight >> 1),
				oDrawPaint);

	}

	/**
	 * Children are not placed here; layoutButtons positions them from these metrics. At a width of
	 * 768 this gives three columns at 38–230, 288–480 and 537–729.
	 */
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		if (changed) {
			pageMaxHeight = (int) (241.5f * (right - left) / 768);
			shelfHeight = (int) ((right - left) * 345f / 768);
			shelfBase = (int) ((right - left) * 298f / 768);
			shelfButtonBase = (int) ((right - left) * 326f / 768);
			shelfThickness = (int) ((right - left) * 42f / 768);
			pageMaxWidth = (right - left) >> 2;
			pagePerShelf = 0;

			// Below 400 pixels of width a quarter-width page is under 100, so two wider columns
			// (35% of the width each) are used instead.
			if (pageMaxWidth >= 100) {
				pagePerShelf = 3;
			} else {
				pageMaxWidth = ((right - left) * 35) / 100;
				pagePerShelf = 2;
			}

			if (pagePerShelf == 2) {
				xPositions = new int[4];
				xPositions[0] = ((right - left) * 75) / 1000;
				xPositions[1] = ((right - left) * 425) / 1000;
				xPositions[2] = ((right - left) * 575) / 1000;
				xPositions[3] = ((right - left) * 925) / 1000;
			} else {
				xPositions = new int[6];
				xPositions[0] = ((right - left) * 5) / 100;
				xPositions[1] = ((right - left) * 30) / 100;
				xPositions[2] = ((right - left) * 375) / 1000;
				xPositions[3] = ((right - left) * 625) / 1000;
				xPositions[4] = ((right - left) * 700) / 1000;
				xPositions[5] = ((right - left) * 95) / 100;
			}
		}
	}

	/**
	 * Runs on the UI thread. It snapshots `offset` for the next onDraw, then sets each button's
	 * label and places it centred in its column, on the shelf line `y`. It relies on both lists
	 * having the same length.
	 */
	public void layoutButtons() {
		post(new Runnable() {
			public void run() {
				synchronized (buttons) {
					offsetForDrawing = offset;

					Iterator<KiosqueIssueButton> i = buttons.iterator();
					Iterator<Button> j = deleteButtons.iterator();
					KiosqueIssueButton currentButton = null;
					Button currentDeleteButton = null;

					int nCurrentIndex = 0;
					int y = (int) (shelfButtonBase - offsetForDrawing);
					int bt = 0;
					int bb = 0;
					int bh = 0;

					while (i.hasNext()) {
						currentButton = i.next();
						currentDeleteButton = j.next();

						// Label precedence: read if on disk, then downloading, then download if
						// owned, free or subscribed, otherwise buy. The delete button is visible
						// only for issues on disk.
						if (currentButton.issue.isOnHDAndUpToDate(getContext())) {
							currentButton.setText(GenericConsts.READ_TEXT);
							currentDeleteButton.setVisibility(View.VISIBLE);
						} else if (currentButton.issue.downloading) {
							currentButton.setText(GenericConsts.DOWNLOADING_TEXT);
							currentDeleteButton.setVisibility(View.INVISIBLE);
						} else if (currentButton.issue.owned || currentButton.issue.price == 0 || currentButton.issue.subscribed) {
							currentButton.setText(GenericConsts.DOWNLOAD_TEXT);
							currentDeleteButton.setVisibility(View.INVISIBLE);
						} else {
							currentButton.setText(GenericConsts.BUY_TEXT);
							currentDeleteButton.setVisibility(View.INVISIBLE);
						}

						currentButton.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(shelfThickness,
								MeasureSpec.EXACTLY));

						// A read button is widened by twice its height to leave room for the
						// delete button inside its right end.
						if (currentButton.issue.isOnHDAndUpToDate(getContext())) {
							currentButton.measure(MeasureSpec.makeMeasureSpec(currentButton.getMeasuredWidth() + (currentButton.getMeasuredHeight() * 2),
									MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(currentButton.getMeasuredHeight(), MeasureSpec.EXACTLY));
						}

						currentButton.layout((xPositions[nCurrentIndex << 1] + xPositions[(nCurrentIndex << 1) + 1] - currentButton.getMeasuredWidth()) >> 1, y
								- (currentButton.getMeasuredHeight() >> 1),
								(xPositions[nCurrentIndex << 1] + xPositions[(nCurrentIndex << 1) + 1] + currentButton.getMeasuredWidth()) >> 1, y
										+ (currentButton.getMeasuredHeight() >> 1));

						// The delete button is inset vertically by a sixth and a quarter of the
						// shelf thickness. With thickness 42 and a button spanning 305–347, it
						// spans 312–337 (bh 25) and ends 6 pixels from the button's right edge.
						bt = currentButton.getTop() + (shelfThickness / 6);
						bb = currentButton.getBottom() - (shelfThickness / 4);
						bh = bb - bt;
						currentDeleteButton.layout(currentButton.getRight() - bh - (bh / 4), bt, currentButton.getRight() - (bh / 4), bb);

						nCurrentIndex++;

						if (nCurrentIndex == pagePerShelf) {
							y += shelfHeight;
							nCurrentIndex = 0;
						}
					}
				}
			}
		});
	}

	/**
	 * Hit test in screen coordinates, with the edges counted as inside.
	 */
	public boolean isOver(float x, float y) {
		int[] location = new int[2];
		getLocationOnScreen(location);
		if (x >= location[0] && x <= location[0] + getWidth() && y >= location[1] && y <= location[1] + getHeight())
			return true;

		return false;
	}

	public void onSwipe(int direction, float velocityX, float velocityY) {
		if (!kiosqueLoaded)
			return;

		clearAnimation();
		animating = false;

		// Cancels any running fling and starts one from -velocityY down to 0, with this view as
		// its listener. The duration is 0.75 ms per unit of velocity, so 2000 gives 1500 ms.
		SimpleInterpolator translate = new SimpleInterpolator(this, -velocityY, 0);
		translate.setDuration((int) Math.abs(velocityY * .75f));
		translate.setAnimationListener(this);
		startAnimation(translate);
	}

	private boolean clipOffset() {
		if (!kiosqueLoaded)
			return false;

		float unclipped = offset;

		int size = 0;

		synchronized (contentStore.LOCK_LIBRARY) {
			size = contentStore.storeIssues.size();
		}

		// Rounds up so a partly filled last shelf counts. With 7 issues at 3 per shelf that is 3
		// shelves; at a shelf height of 345 and a view height of 800 the maximum offset is 235.
		int shelfCount = size / pagePerShelf;
		if (size % pagePerShelf != 0) {
			shelfCount++;
		}

		// The upper clamp comes first, so when all shelves fit in the view the negative maximum is
		// then raised to 0.
		if (offset > shelfCount * shelfHeight - getHeight())
			offset = shelfCount * shelfHeight - getHeight();

		if (offset < 0)
			offset = 0;

		return offset != unclipped;
	}

	public void stopScrolling() {
		scrolling = false;
	}

	public void valueInterpolated(float value) {
		// Applies 4% of each interpolated value, truncated to whole pixels, so -2000 moves the
		// offset up by 80. The fling stops once it reaches either end.
		offset += (int) (value * .04f);

		if (clipOffset())
			stopScrolling();
	}

	public void onScroll(float distanceX, float distanceY) {
		if (!kiosqueLoaded)
			return;

		scrolling = true;

		offset += distanceY;
		clipOffset();
	}

	/**
	 * Finds the column whose x range strictly contains the tap. If none matches, i ends at
	 * pagePerShelf and the tap is ignored.
	 */
	public void onSingleTap(float x, float y) {
		int location[] = new int[2];
		getLocationOnScreen(location);

		x -= location[0];
		y -= location[1];

		int i = 0;

		for (i = 0; i < pagePerShelf; i++) {
			if (x > xPositions[i << 1] && x < xPositions[(i << 1) + 1]) {
				break;
			}
		}

		if (i < pagePerShelf) {
			int yInLibrary = (int) (y + offset);
			int yInShelf = yInLibrary % shelfHeight;

			// Accepts only taps within the cover band of a shelf, between shelfBase -
			// pageMaxHeight and shelfBase. At a width of 768 and offset 0, y = 500 gives 155 in
			// the band, which is shelf 1 and issue index 3 + column.
			if (yInShelf < shelfBase && yInShelf > shelfBase - pageMaxHeight) {
				int currentShelf = yInLibrary / shelfHeight;
				int selectedIssueIndex = currentShelf * pagePerShelf + i;

				// Forwards to onClick as if the issue's button had been pressed, so the tap and
				// the button follow the same path.
				if (!buttons.isEmpty() && buttons.size() > selectedIssueIndex) {
					onClick(buttons.get(selectedIssueIndex));
				}
			}
		}
	}

	public void onAnimationEnd(Animation animation) {
		// Only a fling that actually started clears `scrolling`.
		if (animating)
			stopScrolling();
		animating = false;
	}

	public void onAnimationRepeat(Animation animation) {
	}

	public void onAnimationStart(Animation animation) {
		animating = true;
	}

	/**
	 * Runs on the UI thread. It removes the old children and creates one issue button and one
	 * delete button per store issue, in store order, all sharing one trash drawable. The first
	 * label is only read or download; layoutButtons sets the final label on its next pass.
	 */
	public void setButtons() {
		post(new Runnable() {
			public void run() {
				synchronized (buttons) {
					Iterator<KiosqueIssueButton> i = buttons.iterator();
					Iterator<Button> ii = deleteButtons.iterator();
					KiosqueIssueButton currentButton = null;
					Button currentDeleteButton = null;

					while (i.hasNext()) {
						currentButton = i.next();
						currentDeleteButton = ii.next();

						removeView(currentButton);
						removeView(currentDeleteButton);
					}

					buttons.clear();
					deleteButtons.clear();

					// Both the buttons lock and the library lock are held while building, taken in
					// that order.
					synchronized (contentStore.LOCK_LIBRARY) {
						Iterator<MozzoIssue> j = contentStore.storeIssues.iterator();
						KiosqueIssueButton btn = null;
						Button btnDelete = null;
						MozzoIssue currentIssue = null;
						BitmapDrawable deleteButtonDrawable = new BitmapDrawable(getContext().getResources(), BitmapFactory.decodeResource(
								getContext().getResources(), GenericConsts.RES_DRAW_POUBELLE));

						while (j.hasNext()) {
							currentIssue = j.next();
							btn = new KiosqueIssueButton(getContext(), currentIssue);
							btnDelete = new Button(getContext());

							if (currentIssue.isOnHDAndUpToDate(getContext())) {
								btn.setText(GenericConsts.READ_TEXT);
							} else {
								btn.setText(GenericConsts.DOWNLOAD_TEXT);
							}

							btnDelete.setBackgroundDrawable(deleteButtonDrawable);
							btnDelete.setOnClickListener(KiosqueLibrary.this);
							btn.setOnClickListener(KiosqueLibrary.this);

							deleteButtons.add(btnDelete);
							buttons.add(btn);

							addView(btn);
							addView(btnDelete);
						}
					}
				}
			}
		});
	}

	private void interactWithIssue(final MozzoIssue issue) {
		// Ignored while a download popup is showing.
		if (controller.downloadPopup != null)
			return;

		boolean issueIsOnDevice = issue.isOnHDAndUpToDate(getContext().getApplicationContext());

		if (issueIsOnDevice) {
			controller.readIssue(issue);
		} else if (issue.downloading) {
			controller.downloadIssue(issue);
		} else {
			// Buying is attempted only for issues that are neither on the device nor downloading.
			// A true result means a payment is under way and nothing more happens here.
			boolean bPaymentInProgress = controller.buyIssue(issue);

			// A payment is in progress: nothing else to do here
			if (bPaymentInProgress == false) {
				// Issue covered by a subscription: get it through the subscription and mark it owned
				if (issue.subscribed == true && issue.owned == false) {

					// Subscribed issues with a price of 0 are marked owned without the
					// subscription call.
					if (issue.subscribed == true && issue.owned == false && issue.price != 0) {
						contentStore.getBySubscription(issue);
					}

					issue.owned = true;
					issue.paymentInProgress = false;
				}

				// Download the issue in a separate thread
				if (issue.owned == true) {
					// The download runs off the UI thread.
					Thread oDownloadIssueThread = new Thread() {
						public void run() {
							controller.downloadIssue(issue);
						}
					};

					oDownloadIssueThread.start();
				}
			}
		}
	}

	public void onClick(View vButton) {
		// Any view that is not exactly an issue button is treated as a delete button. Its index in
		// deleteButtons selects the parallel issue button, whose issue is passed to deleteIssue.
		if (vButton.getClass() != KiosqueIssueButton.class) {
			// Delete button: delete the matching issue
			Iterator<Button> i = deleteButtons.iterator();
			Button currentDeleteButton;

			while (i.hasNext()) {
				currentDeleteButton = i.next();

				if (currentDeleteButton == vButton) {

					int indexOfIssue = deleteButtons.indexOf(currentDeleteButton);
					KiosqueIssueButton buttonOfIssue = buttons.get(indexOfIssue);

					controller.deleteIssue(buttonOfIssue.issue);
				}
			}
			return;
		}

		KiosqueIssueButton button = (KiosqueIssueButton) vButton;

		interactWithIssue(button.issue);
	}
}
