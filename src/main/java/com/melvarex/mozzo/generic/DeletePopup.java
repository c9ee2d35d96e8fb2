/*
 * Shows a full-screen overlay asking whether to delete an issue, with a centred panel holding a
 * message and OK and cancel buttons. The outer view can tint the whole screen, and it centres the
 * panel, sizing it from the message width and the controller's shorter side. The panel draws its
 * own shadowed gradient background and places the buttons along its bottom. OK deletes the issue's
 * two local files, removes it from the controller's content store, and then closes the popup.
 * Cancel only closes it, and both close through a Handler message.
 */
package com.melvarex.mozzo.generic;

import android.content.Context;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;

import com.melvarex.mozzo.MozzoFileProxy;
import com.melvarex.mozzo.data.MozzoIssue;

import java.io.File;

public class DeletePopup extends ViewGroup {
	private MozzoIssue issue;
	private LibraryController controller;
	private ViewGroup panel;
	private MelvarexButton cancelButton;
	private MelvarexButton okButton;
	
	/**
	 * Built with the no-argument constructor, so it is bound to the Looper of the thread that
	 * creates the popup, and closeDeletePopup runs on a later turn of that loop.
	 */
	private Handler closeHandler = new Handler() {
		
		@Override
		public void handleMessage(Message msg) {
			controller.closeDeletePopup();
		}
		
	};
	
	public DeletePopup(Context context, MozzoIssue issue, LibraryController controller) {
		
		super(context);
		
		this.issue = issue;
		this.controller = controller;
		// Because the overlay is clickable it takes the taps, so views under it do not get them
		// while it is shown.
		setClickable(true);
		
		panel = new ViewGroup(context) {
			
			@Override
			public void onDraw(Canvas canvas) {

				int w = getWidth();
				int h = getHeight();
				
				Paint shadowPaint = new Paint();
				shadowPaint.setColor(android.graphics.Color.BLACK);
				shadowPaint.setStyle(Paint.Style.FILL);
				shadowPaint.setMaskFilter(new BlurMaskFilter(4, BlurMaskFilter.Blur.NORMAL));
				// The blurred black rectangle sits 8px lower than the gradient face drawn over it,
				// so it shows as a drop shadow along the bottom edge.
				canvas.drawRoundRect(new RectF(4, 8, w-4, h-8), 16, 16, shadowPaint);
				
				Paint gradientPaint = new Paint();
				LinearGradient gradient = new LinearGradient(0, 0, 0, h-8, GenericConsts.DOWNLOAD_PANEL_COLOR_1, GenericConsts.DOWNLOAD_PANEL_COLOR_2, Shader.TileMode.REPEAT);
				gradientPaint.setAntiAlias(true);
				gradientPaint.setShader(gradient);
				canvas.drawRoundRect(new RectF(4, 0, w-4, h-8), 16, 16, gradientPaint);
				
				Paint textPaint = new Paint();
				// Text is a quarter of the panel height, so a 96px panel gives 24px text.
				int textSize = getHeight() / 4;
				Rect bound = new Rect();
				textPaint.setTextSize(textSize);
				textPaint.setAntiAlias(true);
				textPaint.setColor(GenericConsts.DOWNLOAD_TEXT_COLOR);
				
				textPaint.getTextBounds(GenericConsts.DELETE_PANEL_TEXT, 0, GenericConsts.DELETE_PANEL_TEXT.length(), bound);
				
				// Centred horizontally from the measured bounds; the baseline is 16 minus
				// bound.top minus bound.bottom, so with top -20 and bottom 4 it lands at 32.
				canvas.drawText(GenericConsts.DELETE_PANEL_TEXT, (getWidth() - bound.width()) * 0.5f, 16 - bound.top - bound.bottom, textPaint);
				
			}

			
			@Override
			protected void onLayout(boolean changed, int l, int t, int r, int b) {
				
				//gestion des button dans l'affichage
				int buttonHeightFactor = controller.getHeight() < controller.getWidth() ? controller.getHeight() : controller.getWidth();
				// The button height hint is a fifteenth of the controller's shorter side and never
				// less than 24px. The outer onLayout reserves three of these for the panel height,
				// so the two formulas must change together.
				buttonHeightFactor /= 15;
				if (buttonHeightFactor < 24)
					buttonHeightFactor  = 24;
				
				// positionnement des buttons
				okButton.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
						MeasureSpec.makeMeasureSpec(buttonHeightFactor, MeasureSpec.UNSPECIFIED));

				// Measured with UNSPECIFIED specs, so each button picks its own preferred size and
				// the height factor is only a hint.
				cancelButton.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
						MeasureSpec.makeMeasureSpec(buttonHeightFactor, MeasureSpec.UNSPECIFIED));
				
				// OK sits a twentieth of the panel width in from the left and cancel mirrors it on
				// the right, with both bottoms 12px above the panel's bottom edge.
				int shiftButton = getWidth() / 20;
				okButton.layout(shiftButton, b - t - okButton.getMeasuredHeight() - 12,shiftButton + okButton.getMeasuredWidth(), b - t - 12);
				cancelButton.layout(getWidth() - shiftButton - cancelButton.getMeasuredWidth(), b - t - cancelButton.getMeasuredHeight() - 12,
						getWidth() - shiftButton, b - t - 12);
	
			}
			
		};
		
		cancelButton = new MelvarexButton(context);
		cancelButton.color1 = GenericConsts.DOWNLOAD_BUTTON_COLOR1;
		cancelButton.color2 = GenericConsts.DOWNLOAD_BUTTON_COLOR2;
		cancelButton.pressColor1 = GenericConsts.DOWNLOAD_BUTTON_PRESS_COLOR1;
		cancelButton.pressColor2 = GenericConsts.DOWNLOAD_BUTTON_PRESS_COLOR2;
		cancelButton.shadow = GenericConsts.DOWNLOAD_BUTTON_SHADOW;
		cancelButton.shadowColor1 = GenericConsts.DOWNLOAD_BUTTON_SHADOW_COLOR1;
		cancelButton.shadowColor2 = GenericConsts.DOWNLOAD_BUTTON_SHADOW_COLOR2;
		cancelButton.textColor = GenericConsts.DOWNLOAD_BUTTON_TEXT_COLOR;
		cancelButton.setText(GenericConsts.CANCEL_TEXT);
		
		cancelButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {

				closeHandler.sendEmptyMessage(0);
				
			}
			
		});

		okButton = new MelvarexButton(context);
		okButton.color1 = GenericConsts.DOWNLOAD_BUTTON_COLOR1;
		okButton.color2 = GenericConsts.DOWNLOAD_BUTTON_COLOR2;
		okButton.pressColor1 = GenericConsts.DOWNLOAD_BUTTON_PRESS_COLOR1;
		okButton.pressColor2 = GenericConsts.DOWNLOAD_BUTTON_PRESS_COLOR2;
		okButton.shadow = GenericConsts.DOWNLOAD_BUTTON_SHADOW;
		okButton.shadowColor1 = GenericConsts.DOWNLOAD_BUTTON_SHADOW_COLOR1;
		okButton.shadowColor2 = GenericConsts.DOWNLOAD_BUTTON_SHADOW_COLOR2;
		okButton.textColor = GenericConsts.DOWNLOAD_BUTTON_TEXT_COLOR;
		okButton.setText(GenericConsts.OK_TEXT);
		
		okButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// The issue's local copy is two files named from its contentId, one ending in .mz
				// and one in _1.zip. The delete() results are not checked before the library
				// removal.
				File file = MozzoFileProxy.getFile(DeletePopup.this.issue.contentId + ".mz");
				File file2 = MozzoFileProxy.getFile(DeletePopup.this.issue.contentId + "_1.zip");
				file.delete();
				file2.delete();
				
				controller.contentStore.removeFromLibrary(issue);
				
				// The close is posted only after removeFromLibrary has returned.
				closeHandler.sendEmptyMessage(0);
			}
			
		});
		
		// ViewGroups skip onDraw by default; clearing willNotDraw on both views lets the panel
		// background and the screen tint be painted.
		panel.setWillNotDraw(false);
		panel.addView(okButton);
		panel.addView(cancelButton);
		
		setWillNotDraw(false);
		addView(panel);
		
	}
	
	@Override
	public void onDraw(Canvas canvas) {
		
		// The tint is drawn only when this shared flag is set; without it the overlay is
		// transparent but still takes taps.
		if (GenericConsts.SHADOW_OVER_SCREEN_WHEN_DOWNLOAD) { 
			Paint layerPaint = new Paint();
			layerPaint.setColor(GenericConsts.SHADOW_OVER_SCREEN_COLOR);
			layerPaint.setStyle(Paint.Style.FILL);
			
			canvas.drawRect(0, 0, getWidth(), getHeight(), layerPaint);
		}

	}
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {

		// The panel is re-sized only when this view's bounds change.
		if (changed) {

			// Text size is a twenty-fifth of the shorter side. The panel width is the message
			// width at that size times 1.3, and its height is four text sizes but at least three
			// button heights. For example, 800x480 with a matching controller gives 19.2px text
			// and a height of 76.8, raised to 96 because the button factor is 480/15 = 32.
			float w = ((r - l) > (b - t) ? (b - t) : (r - l));
			
			// recuperation de la hauteur d'une ligne de text en fonction des dimension de l'ecran
			Paint textPaint = new Paint();
			float textSize = w / 25;
			textPaint.setTextSize(textSize);
			float textWidth = textPaint.measureText(GenericConsts.DELETE_PANEL_TEXT, 0, GenericConsts.DELETE_PANEL_TEXT.length());
			w = textWidth * 1.3f;
			
			float h = textSize * 4.0f;
			int buttonHeightFactor = controller.getHeight() < controller.getWidth() ? controller.getHeight() : controller.getWidth();
			buttonHeightFactor /= 15;
			if (buttonHeightFactor < 24)
				buttonHeightFactor  = 24;
			if (h < buttonHeightFactor * 3)
				h = buttonHeightFactor * 3;
			
			panel.measure(MeasureSpec.makeMeasureSpec((int)w, MeasureSpec.EXACTLY),MeasureSpec.makeMeasureSpec((int)h, MeasureSpec.EXACTLY));
			// Shifting each sum right by one halves it, which centres the panel in this view.
			panel.layout((r - l -  panel.getMeasuredWidth()) >> 1, (b - t - panel.getMeasuredHeight()) >> 1, (r - l +  panel.getMeasuredWidth()) >> 1, (b - t + panel.getMeasuredHeight()) >> 1);			
		}
	}
}
