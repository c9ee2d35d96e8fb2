/*
 * Draws a centered panel over a dimmed screen that lists the supplements stored for one issue.
 * Each entry shows a cover, an action button, a heading, a title and, while downloading, an
 * optional progress bar. onLayout sizes the panel, and onDraw positions it and draws the entries
 * offset by shift, recording the cover and button hit rectangles that onSingleTap reads later.
 * Drags change shift within the limits of clipShift, onTouchUp animates overscroll back into
 * range, and a swipe starts a fling. animationType tells the shared interpolator callbacks which
 * of these motions is running.
 */
package com.melvarex.mozzo.generic;

import android.content.Context;
import android.graphics.BitmapShader;
import android.graphics.BlurMaskFilter;
import android.graphics.BlurMaskFilter.Blur;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Shader.TileMode;
import android.os.RemoteException;
import android.util.Log;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;

import com.melvarex.mozzo.MozzoBitmap;
import com.melvarex.mozzo.MozzoBitmapManager;
import com.melvarex.mozzo.data.MozzoIssue;
import com.melvarex.mozzo.utils.MozzoHardwareAcc;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class SupplementView extends ViewGroup implements SimpleInterpolatorListener, AnimationListener {

	private LibraryController controller;
	private ArrayList<MozzoIssue> issues; 
	/**
	 * Set in onLayout: the width is two thirds of the view's shorter side and the height is 60% of
	 * the view height, e.g. a 1200x800 view gives a 533x480 panel.
	 */
	private int scrollWidth = 0;
	private int scrollHeight = 0;
	/**
	 * Recomputed on every draw so the panel stays centered, e.g. (1200 - 533) >> 1 = 333.
	 */
	private int panelX = 0;
	private int panelY = 0;
	/**
	 * Vertical offset of the list from the panel top in pixels; clipShift allows half an entry of
	 * overscroll past either end.
	 */
	private int shift = 0;
	/**
	 * Stays 0 until the first drawContents, and clipShift does nothing while it is 0.
	 */
	private int entryHeight = 0;
	
	/**
	 * 0 means idle, 1 means a settle animation whose values become shift directly, and 2 means a
	 * fling whose values are added to shift.
	 */
	private int animationType;
	
	/**
	 * Rebuilt on every draw, and filled only for visible entries whose cover bitmap loaded.
	 */
	private HashMap<MozzoIssue, RectF> rects;
	private HashMap<MozzoIssue, RectF> btnRects;
	
	public SupplementView(Context context, LibraryController controller, MozzoIssue mozzoIssue) {
		super(context);
		this.issues = controller.contentStore.supplements.get(mozzoIssue.contentId);
		this.controller = controller;
		// A ViewGroup skips onDraw unless this flag is cleared.
		setWillNotDraw(false);
	}
	
	@Override
	public void onDraw(Canvas canvas) {
		panelX = (getWidth() - scrollWidth) >> 1;
		panelY = (getHeight() - scrollHeight) >> 1;
		
		Paint layerPaint = new Paint();
		layerPaint.setColor(GenericConsts.SHADOW_OVER_SCREEN_COLOR); 
		layerPaint.setStyle(Style.FILL);
		canvas.drawRect(0, 0, getWidth(), getHeight(), layerPaint);
						
		Paint backPaint = new Paint();
		backPaint.setStyle(Style.FILL);
		backPaint.setColor(GenericConsts.DOWNLOAD_PANEL_COLOR_1);
		canvas.drawRoundRect(new RectF(panelX, panelY, panelX + scrollWidth, panelY + scrollHeight), 16, 16, backPaint);
			
		// The clip keeps partly scrolled entries inside the panel, and the restore lets the border
		// below be drawn unclipped.
		int nSaveCount = canvas.save();
		canvas.clipRect(panelX, panelY, panelX + scrollWidth, panelY + scrollHeight);
		drawContents(canvas);
		canvas.restoreToCount(nSaveCount);

		
		Paint borderPaint = new Paint();
	    // The border is stroked twice: first blurred to form a soft shadow, then crisp and
	    // antialiased on top.
	    BlurMaskFilter blur = new BlurMaskFilter(8, Blur.NORMAL);
	    borderPaint.setMaskFilter(blur); 
	    borderPaint.setColor(Color.BLACK);
	    borderPaint.setStyle(Style.STROKE);
	    borderPaint.setStrokeWidth(8);
	    canvas.drawRoundRect(new RectF(panelX, panelY, panelX + scrollWidth, panelY + scrollHeight), 16, 16, borderPaint);

		borderPaint = new Paint();
		borderPaint.setAntiAlias(true);
	    borderPaint.setColor(Color.BLACK);
	    borderPaint.setStyle(Style.STROKE);
	    borderPaint.setStrokeWidth(8);
	    canvas.drawRoundRect(new RectF(panelX, panelY, panelX + scrollWidth, panelY + scrollHeight), 16, 16, borderPaint);
	}
	
	private void drawContents(Canvas canvas) {
		// Entries are half as tall as the panel is wide, e.g. 533 >> 1 = 266.
		entryHeight = scrollWidth >> 1;
		rects = new HashMap<MozzoIssue, RectF>();
		btnRects = new HashMap<MozzoIssue, RectF>();
		// Starts at the scroll offset and advances by entryHeight for every entry, including
		// skipped ones, so positions match the offset.
		int currentY = shift;
		
		Iterator<MozzoIssue> i = issues.iterator();
		int entryHeightDiv8 = entryHeight >> 3;
		while(i.hasNext()) {
			MozzoIssue current = i.next();
			// Only entries overlapping the panel are drawn; with entryHeight 266, an entry at
			// currentY -300 ends at -34 and is skipped.
			if(currentY + entryHeight > 0 && currentY < scrollHeight) {
				int realY = panelY + currentY;
				
				Paint gradientPaint = new Paint();
				LinearGradient gradient = new 
					LinearGradient(0, realY, 0, realY + entryHeight, 
							GenericConsts.DOWNLOAD_PANEL_COLOR_1, 
							GenericConsts.DOWNLOAD_PANEL_COLOR_2, Shader.TileMode.REPEAT);
				gradientPaint.setShader(gradient);
				canvas.drawRect(new RectF(panelX, realY, panelX + scrollWidth, realY + entryHeight), gradientPaint);
				
				// The cover is three quarters of the entry height and starts one eighth down, e.g.
				// 199 px tall starting 33 px below the entry top.
				int couvHeight = (entryHeight * 3) >> 2; 
				MozzoBitmap bmp = null;
				try {
					// A FileNotFoundException is only logged, and the entry then falls through to
					// the grey placeholder.
					bmp = MozzoBitmapManager.instance.getFromHD(current.contentId + ".png");
				} catch (FileNotFoundException e) {
					Log.e("MOZZO", "FileNotFoundException caught while getting supplement cover bitmap", e);
				}
				
				RectF dst = null;
				int couvWidth;
				int entryHeightDiv8RealY = entryHeightDiv8 + realY;
				if(bmp != null) {
					// Keeps the bitmap's aspect ratio at the fixed cover height.
					couvWidth = bmp.width * couvHeight / bmp.height;
					
					dst = new RectF(panelX + 16, entryHeightDiv8RealY, panelX + 16 + couvWidth, entryHeightDiv8RealY + couvHeight);
					rects.put(current, dst);  
					
				    Paint paint = new Paint();
			        Matrix m = new Matrix();
			        m.setScale(dst.width()/bmp.width, dst.height()/bmp.height);
			        m.postTranslate(dst.left, dst.top);
					
					// With hardware acceleration the bitmap is painted through a BitmapShader
					// using the same matrix instead of drawBitmap.
					if (MozzoHardwareAcc.isHardwareAccelerated(this)) {
			        	Shader shader = new BitmapShader(bmp.bmp, TileMode.CLAMP, TileMode.CLAMP);
			        	shader.setLocalMatrix(m);
			        	paint.setShader(shader);
			        	canvas.drawRect(dst, paint);
			        } else
			        	canvas.drawBitmap(bmp.bmp, m, paint);
					
					bmp.lock = false;
				} else {
					// The placeholder is not put in rects, so for such an entry only the button
					// responds to taps.
					couvWidth = (int)(couvHeight * GenericConsts.PAGE_W_OVER_H);
					
					Paint back = new Paint();
					dst = new RectF(panelX + 16, entryHeightDiv8RealY, panelX + 16 + couvWidth, entryHeightDiv8RealY + couvHeight);
					back.setColor(0xff666666);
					back.setStyle(Style.FILL);
					canvas.drawRect(dst, back);
				}
			
				// Center of the area to the right of the cover; with scrollWidth 533 and couvWidth
				// 140 it lies at panelX + 352, and btnWSize is 180.
				int rightMiddle = panelX + ((scrollWidth + couvWidth + 32) >> 1);

				int btnWSize = (scrollWidth - couvWidth - 32) >> 1;
				int btnHSize = entryHeight / 6;
				
				// The button spans from two sixths to one sixth of the entry height above the
				// entry bottom.
				RectF buttonRect = new RectF(rightMiddle - (btnWSize >> 1), realY + entryHeight - (btnHSize << 1), rightMiddle + (btnWSize >> 1), realY + entryHeight - btnHSize);
				LinearGradient btnGradient = new 
					LinearGradient(0, realY + entryHeight - (btnHSize << 1), 0, realY + entryHeight - btnHSize, 
							GenericConsts.DOWNLOAD_BUTTON_COLOR1, 
							GenericConsts.DOWNLOAD_BUTTON_COLOR2, Shader.TileMode.REPEAT);
				
				Paint paintBtn = new Paint();
				paintBtn.setAntiAlias(true);
				paintBtn.setShader(btnGradient);
				canvas.drawRoundRect(buttonRect, 8, 8, paintBtn);
				btnRects.put(current, buttonRect);
				
				Paint textPaint = new Paint();
				// The label is fitted to 90% of the button width by narrowing the horizontal
				// scale, then remeasured so that centering uses the scaled width.
				int width = btnWSize * 9 / 10;
				textPaint.setColor(Color.WHITE);
				textPaint.setAntiAlias(true);
				textPaint.setTextSize(btnHSize >> 1);
				String btnText;
				// A current copy on disk takes precedence over an active download when choosing
				// the label.
				if(current.isOnHDAndUpToDate(getContext())) {
					btnText = GenericConsts.READ_TEXT;
				} else if(current.downloading) {
					btnText = GenericConsts.DOWNLOADING_TEXT;
				} else {
					btnText = GenericConsts.DOWNLOAD_TEXT;
				}
				float textWidth = textPaint.measureText(btnText);
				if(textWidth > width) {
					textPaint.setTextScaleX(width / textWidth);
					textWidth = textPaint.measureText(btnText);
				}			
				// The label is centered horizontally, with its baseline at two thirds of the
				// button height.
				canvas.drawText(btnText, 
						 buttonRect.left + (((int)(btnWSize - textWidth)) >> 1),
						 buttonRect.top + (btnHSize << 1) / 3.0f, textPaint);
				
				textPaint = new Paint();
				textPaint.setColor(Color.WHITE);
				int textSize = entryHeight >> 3;
				textPaint.setTextSize(textSize);
				textPaint.setAntiAlias(true);
				textWidth = textPaint.measureText(GenericConsts.SUPPL_NUM);
				// The width available for text is the panel width minus the cover and 48 px of
				// margins.
				if(textWidth > (scrollWidth - couvWidth - 48)) {
					textPaint.setTextScaleX((scrollWidth - couvWidth - 48)  / textWidth);
				}			
				canvas.drawText(GenericConsts.SUPPL_NUM, rightMiddle - textWidth * 0.5f, realY + (entryHeight >> 2), textPaint);
	
				textPaint = new Paint();
				textPaint.setColor(Color.WHITE);
				textPaint.setTextSize(entryHeight >> 3);
				textPaint.setAntiAlias(true);
				String description;
				// The description is preferred over the name, and underscores become hyphens in
				// either one.
				if(current.description != null && current.description.length() > 0) {
					description = current.description.replaceAll("_", "-");
				} else {
					description = current.name.replaceAll("_", "-");
				}
				textWidth = textPaint.measureText(description);
				if(textWidth > (scrollWidth - couvWidth - 48)) {
					textPaint.setTextScaleX((scrollWidth - couvWidth - 48)  / textWidth);
				} 			
				canvas.drawText(description, rightMiddle - textWidth * 0.5f, realY + (entryHeight >> 1), textPaint);

				Paint paint = new Paint();
				paint.setColor(Color.WHITE);
				canvas.drawLine(panelX, realY + entryHeight - 1, panelX + scrollWidth, realY + entryHeight - 1, paint);
				paint.setColor(Color.YELLOW);
				canvas.drawLine(panelX, realY + entryHeight, panelX + scrollWidth, realY + entryHeight, paint);				

				// While downloading, the page and byte counts are refreshed from the remote
				// service on every frame; on RemoteException the previous values are kept.
				if(current.downloading) {
					try {
						current.nbPages = controller.remoteService.getNbPages(current.contentId);
						current.totalFileLength = controller.remoteService.getFileLength(current.contentId, null);
						current.currentTotalLength = controller.remoteService.getCurrentLength(current.contentId, null);
					} catch (RemoteException e) {
						Log.e("MOZZO", "RemoteException caught when asking download service for status on issue (when drawing contents in store component)", e);
					}
					// dst is assigned in both cover branches, so the bar always has a rectangle to
					// draw along the bottom of the cover area.
					if(GenericConsts.DRAW_DOWNLOAD_ON_COVER) {
						float percent = current.getDownloadedPercent();
						paint = new Paint();
						paint.setAntiAlias(true);
						paint.setColor(GenericConsts.DOWNLOAD_BACK_COLOR);
						paint.setStyle(Style.FILL);
						canvas.drawRoundRect(new RectF(dst.left + 8, dst.bottom - 16,  dst.right - 8, dst.bottom - 8), 4, 4, paint);

						if(percent > 0) {
							paint.setColor(GenericConsts.DOWNLOAD_MAIN_COLOR);
							// The fill grows with percent as a fraction, e.g. a 140 px cover at
							// 0.5 gives (140 - 16) * 0.5 = 62 px.
							canvas.drawRoundRect(new RectF(dst.left + 8, dst.bottom - 16, dst.left + 8 + (dst.right - dst.left - 16) * percent, dst.bottom - 8), 4, 4, paint);
							
							paint.setColor(GenericConsts.DOWNLOAD_SECOND_COLOR);
							canvas.drawRoundRect(new RectF(dst.left + 10, dst.bottom - 14, dst.left + 4 + (dst.right - dst.left - 20) * percent, dst.bottom - 12), 4, 4, paint);
							
						}
						paint.setColor(GenericConsts.DOWNLOAD_BORDER_COLOR);
						paint.setStyle(Style.STROKE);
						canvas.drawRoundRect(new RectF(dst.left + 8, dst.bottom - 16,  dst.right - 8, dst.bottom - 8), 4, 4, paint);
					}	
				}
			}
			currentY += entryHeight;
		}
	}
	
	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		// Also runs before the first sizing, while scrollWidth is still 0.
		if(changed || scrollWidth <= 0) {
			scrollWidth = (right - left > bottom - top) ? (bottom - top) : (right - left);
			scrollHeight = bottom - top;
			
			scrollWidth = (scrollWidth * 2 / 3);
			scrollHeight = (scrollHeight * 6 / 10);
			
			// On the first layout entryHeight is still 0, so this clip is skipped until a draw has
			// run.
			clipShift();
		}
	}
	
	public void onSwipe(int swipeDir, float x, float y, float velX, float velY) {
		// The interpolator gets velY and 0 as its endpoints, and its duration is 0.75 ms per unit
		// of velocity, e.g. 2000 gives 1500 ms.
		SimpleInterpolator interpolator = new SimpleInterpolator(this, velY, 0);
		interpolator.setDuration((long)(Math.abs(velY * 0.75f)));
		interpolator.setAnimationListener(this);
		animationType = 2;
		startAnimation(interpolator); 
	}
	
	private void clipShift() {
		if(entryHeight == 0) {
			return;
		}
		
		// The list may drop at most half an entry below the top. The lower bound is the content
		// height minus the panel height plus half an entry, e.g. 10*266 - 480 + 133 = 2313 gives
		// shift >= -2313. Content shorter than the panel only gets the half-entry margin.
		if(shift > (entryHeight >> 1)) {
			shift = (entryHeight >> 1);
		} else {
			int max = (issues.size() * entryHeight - scrollHeight) + (entryHeight >> 1);
			if(issues.size() * entryHeight < scrollHeight) {
				max = (entryHeight >> 1);
			}
			if(shift < -max) {
				shift = -max;
			}
		}
	}
	
	public void onScroll(float dx, float dy, float x, float y) {
		// Each drag moves the list by dy, and the result is clamped before the redraw.
		shift -= dy;
		
		clipShift();
		postInvalidate();
	}

	/**
	 * The hit rectangles are those recorded by the last draw.
	 */
	public void onSingleTap(float x, float y) {
		// A tap outside the panel only closes it.
		if(x < panelX || x > panelX + scrollWidth || y < panelY || y > panelY + scrollHeight) {
			controller.closeSupplement();
			return;
		}
		
		// rects stays null until the first draw.
		if(rects != null) {
			Iterator<Map.Entry<MozzoIssue, RectF>> i = rects.entrySet().iterator();
			while(i.hasNext()) {
				Map.Entry<MozzoIssue, RectF> current = i.next();
				RectF rect = current.getValue();
				// Edges are excluded. A hit reads a current copy, calls downloadIssue again for a
				// running download, and otherwise tries buyIssue, downloading when it returns
				// false.
				if(x > rect.left && x < rect.right && y > rect.top && y < rect.bottom) {
					MozzoIssue issue = current.getKey();
					if(issue.isOnHDAndUpToDate(getContext())) {
						controller.readIssue(issue);
					} else if(issue.downloading) {
						controller.downloadIssue(issue);
					} else {
						if(!controller.buyIssue(issue)) {
							controller.downloadIssue(issue);
						}	
					}
					return;
				}
			} 
		}

		
		// Checked only when no cover was hit; the button triggers the same actions as the cover.
		if(btnRects != null) {
			Iterator<Map.Entry<MozzoIssue, RectF>> i = btnRects.entrySet().iterator();
			while(i.hasNext()) {
				Map.Entry<MozzoIssue, RectF> current = i.next();
				RectF rect = current.getValue();
				if(x > rect.left && x < rect.right && y > rect.top && y < rect.bottom) {
					MozzoIssue issue = current.getKey();
					if(issue.isOnHDAndUpToDate(getContext())) {
						controller.readIssue(issue);
					} else if(issue.downloading) {
						controller.downloadIssue(issue);
					} else {
						if(!controller.buyIssue(issue)) {
							controller.downloadIssue(issue);
						}	
					}
					return;
				}
			} 
		}
		

	}
	
	
	/**
	 * Snaps overscroll back over 500 ms. Unlike clipShift it allows no half-entry margin, so in
	 * the example above the target is -(2660 - 480) = -2180.
	 */
	public void onTouchUp() {
		if(shift > 0) {
			SimpleInterpolator interpolator = new SimpleInterpolator(this, shift, 0);
			interpolator.setDuration(500);
			interpolator.setAnimationListener(this);
			animationType = 1;
			startAnimation(interpolator); 
		} else {
			int max = issues.size() * entryHeight - scrollHeight;
			if(issues.size() * entryHeight < scrollHeight) {
				max = 0;
			}
			if(shift < -max) {
				SimpleInterpolator interpolator = new SimpleInterpolator(this, shift, -max);
				interpolator.setDuration(500);
				interpolator.setAnimationListener(this);
				animationType = 1;
				startAnimation(interpolator); 
			}
		}
	}
	
	/**
	 * When a fling ends, the list settles back into range through onTouchUp.
	 */
	public void onAnimationEnd(Animation animation) {
		if(animationType == 1) {
			animationType = 0;
		} else if(animationType == 2) {
			animationType = 0;
			onTouchUp();
		}
	}
	
	public void onAnimationRepeat(Animation animation) {

	}
	
	public void onAnimationStart(Animation animation) {

	}
	
	/**
	 * For a fling, each value adds 4% of itself to shift. If clipShift changes the result, the
	 * fling has hit a limit, so it is cancelled and replaced by the settle animation.
	 */
	public void valueInterpolated(float value) {
		if(animationType == 1) {
			shift = (int) value;
		} else if(animationType == 2) {
			shift = (int)(shift + value * 0.04f);
			int bakShift = shift;
			clipShift();
			if(shift != bakShift) {
				getAnimation().cancel();
				setAnimation(null);
				onTouchUp();
			}
		}
		postInvalidate();
	}

   
}
