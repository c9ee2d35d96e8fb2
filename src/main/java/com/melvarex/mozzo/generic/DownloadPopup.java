/*
 * Shows a full-screen overlay that tracks one issue's download, with a centred panel holding a
 * status line, one or two progress bars, and close and cancel buttons. The constructor starts a
 * background thread that polls the remote service about every 30ms. It copies page counts and byte
 * lengths into the shared issue object, sets the bars' percents, and calls postInvalidate so
 * drawing happens on the UI thread. The panel's text and layout depend on showDetail and on
 * whether any IA bytes have arrived. Polling ends when stopUpdateThread clears running or when the
 * issue is found complete on disk.
 */
package com.melvarex.mozzo.generic;

import android.content.Context;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.melvarex.mozzo.data.MozzoIssue;

public class DownloadPopup extends ViewGroup {

	private MozzoIssue issue;
	private DownloadPopupListener controller;
	public ViewGroup panel;
	public MelvarexProgressBar progressBarGeneral;
	public MelvarexProgressBar progressBarUnit;
	private MelvarexButton closeButton;
	private MelvarexButton cancelButton;

	/**
	 * Written by the poll thread and read by the panel's onDraw on the UI thread.
	 */
	private int currentPage;
	private int nbPage;
	private Thread updateThread;
	/**
	 * Volatile so that a stop set from the UI thread is seen at the poll loop's next check.
	 */
	private volatile boolean running;
	/**
	 * When true, the panel shows page progress text and a second bar; when false, it shows only
	 * the general bar.
	 */
	private boolean showDetail;
	
	/**
	 * Bound to the constructing thread's Looper, so the poll thread can post a close request that
	 * runs closeDownloadPopup on that thread.
	 */
	private Handler closeHandler = new Handler() {
		
		@Override
		public void handleMessage(Message msg) {

			controller.closeDownloadPopup();
		}
		
	};
	
	public DownloadPopup(Context context, MozzoIssue issue, DownloadPopupListener controller, boolean showDetail) {
		
		super(context);

		setWillNotDraw(false);
		
		this.issue = issue;
		this.controller = controller;
		this.showDetail = showDetail;
		
		panel = new ViewGroup(context) {
			
			@Override
			public void onDraw(Canvas canvas) {

				int w = getWidth();
				int h = getHeight();
				
				Paint shadowPaint = new Paint();
				shadowPaint.setColor(android.graphics.Color.BLACK);
				shadowPaint.setStyle(Paint.Style.FILL);
				shadowPaint.setMaskFilter(new BlurMaskFilter(4, BlurMaskFilter.Blur.NORMAL));
				canvas.drawRoundRect(new RectF(4, 8, w-4, h-8), 16, 16, shadowPaint);
				
				Paint gradientPaint = new Paint();
				LinearGradient gradient = new LinearGradient(0, 0, 0, h-8, GenericConsts.DOWNLOAD_PANEL_COLOR_1, GenericConsts.DOWNLOAD_PANEL_COLOR_2, Shader.TileMode.REPEAT);
				gradientPaint.setAntiAlias(true);
				gradientPaint.setShader(gradient);
				canvas.drawRoundRect(new RectF(4, 0, w-4, h-8), 16, 16, gradientPaint);
				
				Paint textPaint = new Paint();
				// Text is a tenth of the panel height, drawn one tenth in from the left with its
				// baseline at two tenths.
				int tenthPanel = getHeight() / 10;
				textPaint.setTextSize(tenthPanel);
				textPaint.setAntiAlias(true);
				textPaint.setColor(GenericConsts.DOWNLOAD_TEXT_COLOR);

				// Page text appears only in detail mode while currentIALength is still 0;
				// otherwise the media text is shown. For example, with currentPage 3 and nbPage
				// 12, the page label ends with 3 / 12, and with currentPage 0 there is no page
				// suffix.
				if(DownloadPopup.this.showDetail && DownloadPopup.this.issue.currentIALength == 0) {
					if(currentPage > 0) {
						canvas.drawText(GenericConsts.DOWNLOAD_PANEL_TEXT+"("+GenericConsts.STR_PAGE+" "+currentPage+" / "+nbPage+")", tenthPanel, tenthPanel << 1, textPaint);
					}
					else {

						canvas.drawText(GenericConsts.DOWNLOAD_PANEL_TEXT, tenthPanel, tenthPanel << 1, textPaint);
					}
				}
				else {

					canvas.drawText(GenericConsts.DOWNLOAD_MEDIA_PANEL_TEXT, tenthPanel, tenthPanel << 1, textPaint);
				}
				
			}

			
			@Override
			protected void onLayout(boolean changed, int l, int t, int r, int b) {
				
				//gestion des button dans l'affichage
				int buttonHeightFactor = controller.getHeight() < controller.getWidth() ? controller.getHeight() : controller.getWidth();
				// The same button height hint as the outer onLayout: a fifteenth of the listener's
				// shorter side, at least 24px.
				buttonHeightFactor /= 15;
				if (buttonHeightFactor < 24)
					buttonHeightFactor  = 24;
				
				// Positions are in tenths of the panel. Bars are half a unit tall and start half a
				// unit in from each side.
				int wUnit = (r - l) / 10;
				int hUnit = (b - t) / 10;

				// Detail mode puts the general bar at row 3 and the unit bar at row 5. Otherwise
				// the general bar sits at row 4 and the unit bar is only hidden, not laid out.
				if(DownloadPopup.this.showDetail) {
					progressBarGeneral.measure(MeasureSpec.makeMeasureSpec((int)(wUnit * 9.5f), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(hUnit  >> 1, MeasureSpec.EXACTLY));
					progressBarGeneral.layout(wUnit >> 1, hUnit * 3, r - l - (wUnit >> 1), hUnit * 3 + (hUnit >> 1));
					
					progressBarUnit.measure(MeasureSpec.makeMeasureSpec((int)(wUnit * 9.5f), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(hUnit  >> 1, MeasureSpec.EXACTLY));
					progressBarUnit.layout(wUnit >> 1, hUnit * 5, r - l - (wUnit >> 1), hUnit * 5 + (hUnit >> 1));
					progressBarUnit.setVisibility(MelvarexProgressBar.VISIBLE);
				}
				else {

					progressBarGeneral.measure(MeasureSpec.makeMeasureSpec((int)(wUnit * 9.5f), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(hUnit  >> 1, MeasureSpec.EXACTLY));
					progressBarGeneral.layout(wUnit >> 1, hUnit * 4, r - l - (wUnit >> 1), hUnit * 4 + (hUnit >> 1));
					
					progressBarUnit.setVisibility(MelvarexProgressBar.INVISIBLE);
				}
				
				// positionnement des buttons
				cancelButton.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
						MeasureSpec.makeMeasureSpec(buttonHeightFactor, MeasureSpec.UNSPECIFIED));
				
				closeButton.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
						MeasureSpec.makeMeasureSpec(buttonHeightFactor, MeasureSpec.UNSPECIFIED));
				
				// Buttons are centred vertically in the space below 5.5 height units. For example,
				// a 133px panel gives hUnit 13 and a start of 71; with 32px buttons the margin is
				// (133-71-32)/2 = 15, so the buttons span 86 to 118.
				int startHForButton = hUnit * 5 + (hUnit >> 1);
				
				int hForButton = (b - t - startHForButton) - closeButton.getMeasuredHeight();
				hForButton = hForButton >> 1;
				
				// Close sits a twentieth of the panel width in from the left and cancel mirrors it
				// on the right.
				int shiftButton = getWidth() / 20;
				closeButton.layout(shiftButton, startHForButton + hForButton, shiftButton + closeButton.getMeasuredWidth(), b - t - hForButton);
				cancelButton.layout(getWidth() - shiftButton - cancelButton.getMeasuredWidth(), startHForButton + hForButton,
						getWidth() - shiftButton, b - t - hForButton);
				
	
			}
			
		};

		progressBarGeneral = new MelvarexProgressBar(context);
		progressBarUnit = new MelvarexProgressBar(context);
	
		closeButton = new MelvarexButton(context);
		cancelButton = new MelvarexButton(context);
		closeButton.color1 = GenericConsts.DOWNLOAD_BUTTON_COLOR1;
		closeButton.color2 = GenericConsts.DOWNLOAD_BUTTON_COLOR2;
		closeButton.pressColor1 = GenericConsts.DOWNLOAD_BUTTON_PRESS_COLOR1;
		closeButton.pressColor2 = GenericConsts.DOWNLOAD_BUTTON_PRESS_COLOR2;
		closeButton.shadow = GenericConsts.DOWNLOAD_BUTTON_SHADOW;
		closeButton.shadowColor1 = GenericConsts.DOWNLOAD_BUTTON_SHADOW_COLOR1;
		closeButton.shadowColor2 = GenericConsts.DOWNLOAD_BUTTON_SHADOW_COLOR2;
		closeButton.textColor = GenericConsts.DOWNLOAD_BUTTON_TEXT_COLOR;
		cancelButton.color1 = GenericConsts.DOWNLOAD_BUTTON_COLOR1;
		cancelButton.color2 = GenericConsts.DOWNLOAD_BUTTON_COLOR2;
		cancelButton.pressColor1 = GenericConsts.DOWNLOAD_BUTTON_PRESS_COLOR1;
		cancelButton.pressColor2 = GenericConsts.DOWNLOAD_BUTTON_PRESS_COLOR2;
		cancelButton.shadow = GenericConsts.DOWNLOAD_BUTTON_SHADOW;
		cancelButton.shadowColor1 = GenericConsts.DOWNLOAD_BUTTON_SHADOW_COLOR1;
		cancelButton.shadowColor2 = GenericConsts.DOWNLOAD_BUTTON_SHADOW_COLOR2;
		cancelButton.textColor = GenericConsts.DOWNLOAD_BUTTON_TEXT_COLOR;
		
		closeButton.setText(GenericConsts.CLOSE_TEXT);
		cancelButton.setText(GenericConsts.CANCEL_TEXT);
		
		// Closes the popup without calling cancel on the remote service.
		closeButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {

				controller.closeDownloadPopup();
				
			}
			
		});
		
		cancelButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {

				try {
					
					// The issue is marked not downloading only after the service call returns. On
					// RemoteException the error is logged and the popup stays open.
					DownloadPopup.this.controller.getRemoteService().cancel(DownloadPopup.this.issue.contentId);
					DownloadPopup.this.issue.downloading = false;
				} catch (RemoteException e) {
					
					Log.e("MOZZO", "RemoteException caught while cancelling download");
					return;
				}
				
				controller.closeDownloadPopup();
			}
			
		});
		
		panel.setWillNotDraw(false);
		panel.addView(progressBarGeneral);
		panel.addView(progressBarUnit);
		panel.addView(closeButton);
		panel.addView(cancelButton);
		addView(panel);
		
		// Each pass refreshes nbPages and the MZ, IA and total lengths on the shared issue, then
		// derives the page counters and bar percents from those fields.
		updateThread = new Thread() {

			@Override
			public void run() {
				
				while (running) {
					
					try {
						
						DownloadPopup.this.issue.nbPages = DownloadPopup.this.controller.getRemoteService().getNbPages(DownloadPopup.this.issue.contentId);
						
						DownloadPopup.this.issue.mzFileLength = DownloadPopup.this.controller.getRemoteService().getFileLength(DownloadPopup.this.issue.contentId, "MZ");
						DownloadPopup.this.issue.currentMZLength = DownloadPopup.this.controller.getRemoteService().getCurrentLength(DownloadPopup.this.issue.contentId, "MZ");
						
						DownloadPopup.this.issue.iaFileLength = DownloadPopup.this.controller.getRemoteService().getFileLength(DownloadPopup.this.issue.contentId, "IA"); 
						DownloadPopup.this.issue.currentIALength = DownloadPopup.this.controller.getRemoteService().getCurrentLength(DownloadPopup.this.issue.contentId, "IA");
						
						DownloadPopup.this.issue.totalFileLength = DownloadPopup.this.controller.getRemoteService().getFileLength(DownloadPopup.this.issue.contentId, null);
						DownloadPopup.this.issue.currentTotalLength = DownloadPopup.this.controller.getRemoteService().getCurrentLength(DownloadPopup.this.issue.contentId, null);
						
						// Copied into fields because onDraw reads them from the UI thread.
						currentPage = DownloadPopup.this.issue.getDownloadedMZCurrentPage();
						nbPage = DownloadPopup.this.issue.nbPages;
						
						// A negative page count while the issue is on disk and up to date counts
						// as finished. The close is posted, and continue re-checks running, which
						// is now false, so the loop ends.
						if(DownloadPopup.this.issue.nbPages < 0 && DownloadPopup.this.issue.isOnHDAndUpToDate(getContext())) {
							closeHandler.sendEmptyMessage(0);
							running = false;
							continue;
						}
						
						DownloadPopup.this.progressBarGeneral.percent = DownloadPopup.this.issue.getDownloadedPercent();

						// Once both IA lengths are positive, the unit bar shows IA bytes as a
						// ratio, so 250 of 1000 gives 0.25. Before that it shows the current MZ
						// page's percent.
						if(DownloadPopup.this.issue.currentIALength > 0 && DownloadPopup.this.issue.iaFileLength > 0) {
							
							DownloadPopup.this.progressBarUnit.percent = (float)DownloadPopup.this.issue.currentIALength / (float)DownloadPopup.this.issue.iaFileLength;
						}
						else {
							
							DownloadPopup.this.progressBarUnit.percent = DownloadPopup.this.issue.getDownloadedMZCurrentPagePercent(); 
						}
						
						// postInvalidate lets this worker thread request a redraw that happens on
						// the UI thread.
						postInvalidate();
						
						try {
							// Waits about 30ms between polls; an interrupt is only logged and
							// polling goes on.
							Thread.sleep(30);
						} catch (InterruptedException e) {
							
							Log.e("MOZZO", "InterruptedException caught in download popup update thread", e);
						}
						
					} catch (RemoteException e) {
						
						// A failed remote call is logged and the loop goes round again, skipping
						// that pass's sleep.
						Log.e("MOZZO", "RemoteException caught in download popup update thread", e);
					}
				}
				
			}

		};
		// running is set before start so that the first loop check passes.
		running = true;
		updateThread.start();
		
	}
	
	/**
	 * Lets the owner end polling; the thread exits at its next check of running.
	 */
	public void stopUpdateThread() {
		
		running = false;
	}
	
	@Override
	public void onDraw(Canvas canvas) {
		
		// The tint is drawn only when this shared flag is set.
		if(GenericConsts.SHADOW_OVER_SCREEN_WHEN_DOWNLOAD) { 
			
			Paint layerPaint = new Paint();
			layerPaint.setColor(GenericConsts.SHADOW_OVER_SCREEN_COLOR);
			layerPaint.setStyle(Paint.Style.FILL);
			canvas.drawRect(0, 0, getWidth(), getHeight(), layerPaint);
		}
	}
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {

		if (changed) {

			// w is the shorter side and h the longer. The panel is two thirds of w wide and a
			// sixth of h tall, but at least four button heights tall: if h/6 falls below that, h
			// becomes 24 factors, so h/6 is exactly 4. For example, 480x320 with a same-sized
			// listener gives a factor of 21 raised to 24; 480/6 = 80 < 96, so the panel is 213x96.
			int w = ((r - l) > (b - t) ? (b - t) : (r - l));
			int h = ((r - l) < (b - t) ? (b - t) : (r - l));
			
			int buttonHeightFactor = controller.getHeight() < controller.getWidth() ? controller.getHeight() : controller.getWidth();
			buttonHeightFactor /= 15;
			if (buttonHeightFactor < 24)
				buttonHeightFactor = 24;
			
			if (h / 6 < buttonHeightFactor * 4)
				h = buttonHeightFactor * 24;
			
			panel.measure(MeasureSpec.makeMeasureSpec((w << 1) / 3, MeasureSpec.EXACTLY),MeasureSpec.makeMeasureSpec(h / 6, MeasureSpec.EXACTLY));
			// Halving each sum with the shift centres the panel in this view.
			panel.layout((r - l -  panel.getMeasuredWidth()) >> 1, (b - t - panel.getMeasuredHeight()) >> 1, (r - l +  panel.getMeasuredWidth()) >> 1, (b - t + panel.getMeasuredHeight()) >> 1);			
		}
	}
	
}
