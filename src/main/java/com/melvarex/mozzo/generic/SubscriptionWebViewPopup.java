/*
 * Shows a modal popup that dims the screen and centres a custom-drawn panel on it. A round close
 * button sits on the panel's top-right corner, and an AssociatedAppList is added when the content
 * store lists associated applications. The constructor builds the panel and the button as
 * anonymous views and fixes hasAssociatedApps once. onLayout sets the showIcons bits and the panel
 * size, and the panel's onDraw reads both to place the logos, device icons and version text.
 * Callers deliver gestures in this view's coordinates: a tap outside the panel calls
 * controller.closeInfoPopup, and taps, swipes and scrolls that start inside the app list are
 * passed on to it.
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
import android.graphics.drawable.StateListDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.melvarex.mozzo.MozzoBitmap;
import com.melvarex.mozzo.MozzoBitmapManager;
import com.melvarex.mozzo.MozzoConsts;
import com.melvarex.mozzo.utils.MozzoHardwareAcc;

public class SubscriptionWebViewPopup extends ViewGroup {
	
	/**
	 * Supplies the contentStore flags read in the constructor and onLayout, and the closeInfoPopup
	 * callback shared by the close button and outside taps.
	 */
	private LibraryController	controller;
	private View				panel;
	private Button				close 		= null;
	/**
	 * Set only in the constructor, together with associatedAppView, so when it is true the list is
	 * non-null; the gesture methods test it before using the list.
	 */
	private boolean				hasAssociatedApps;
	
	private AssociatedAppList 	associatedAppView 	= null;
	
	/**
	 * Shared by every block of the panel's onDraw. Each block resets the matrix and clears the
	 * shader or mask filter after use, so the next shape is not textured or blurred by the one
	 * before.
	 */
	private Paint				paint			= new Paint();
	private Matrix				matrix			= new Matrix();
	
	/**
	 * Bit 0x01 shows the free-device icon and bit 0x02 the reader-device icon. It stays 0 until
	 * the first layout with changed bounds, and each such layout rebuilds it.
	 */
	private int					showIcons  		= 0;
	
	/**
	 * Kept so the panel can read the screen size class when it draws the version text.
	 */
	private Context				context;
	
	public SubscriptionWebViewPopup(Context context, LibraryController controller) {
		super(context);
		this.controller = controller;
		this.context	= context;
		
		panel = new View(context) {			
			
			@Override
			public void onDraw(Canvas canvas)
			{
				int w = getWidth();
				int h = getHeight();
				
				paint.setColor(Color.BLACK);
				paint.setStyle(Style.FILL);
				paint.setMaskFilter(new BlurMaskFilter(4, BlurMaskFilter.Blur.NORMAL));
				// The shadow rectangle runs from y=8 to the bottom, and the body is drawn from 0
				// to h-8 on top of it, so the blur shows only along the lower edge and the sides.
				canvas.drawRoundRect(new RectF(4,8, w-4,h) , 16, 16, paint);
				paint.setMaskFilter(null);
				
				
				LinearGradient gradient = new LinearGradient(0, 0, 0, h-8, GenericConsts.DOWNLOAD_PANEL_COLOR_1, GenericConsts.DOWNLOAD_PANEL_COLOR_2, Shader.TileMode.REPEAT);

				paint.setAntiAlias(true);
				paint.setShader(gradient);
				canvas.drawRoundRect(new RectF(4,0, w-4,h-8) , 16, 16, paint);
				paint.setShader(null);
				
				int hLogo;
				int wLogo;
				int centerLogo;
				int topLogo;
				
				// LOGO CREDIT
				MozzoBitmap logo = MozzoBitmapManager.instance.getFromResources(GenericConsts.RES_DRAW_LOGO_CREDIT);
				
				if(logo != null)
				{
					if (hasAssociatedApps)
					{
						// With an app list, the credit logo shrinks to 1/6 of the height and is
						// centred at 1/9 from the top, leaving the middle free for the list.
						hLogo = getHeight()/6;
						centerLogo = (getHeight()/9);
					}
					else
					{
						hLogo = getHeight()/3;
						centerLogo = (getHeight()/4);
					}
					
					// centerLogo holds the logo's vertical centre, and topLogo is derived from it.
					// For example, with height 600 and no apps: hLogo = 200, centre = 150, top =
					// 50.
					topLogo = centerLogo-hLogo/2;

					// Width follows the bitmap's aspect ratio; if that overflows the panel, the
					// logo is refitted to 3/4 of the width. Example: a 400x100 logo on a 300x600
					// panel with no apps gives hLogo 200 and wLogo 800, which exceeds 300, so
					// wLogo becomes 225, hLogo 56 and topLogo 150-28=122.
					wLogo = logo.width * hLogo/logo.height;
					if (wLogo > getWidth())
					{
						wLogo = 3 * getWidth()/4;
						hLogo = logo.height * wLogo/logo.width;
						topLogo = centerLogo-hLogo/2;
					}
					
					// When device icons are shown, the logo is made smaller and moved up. With
					// apps it becomes 1/10 of the height and is centred one logo height from the
					// top; without apps it loses 5% of the panel height in both size and centre.
					if(showIcons != 0)
					{
						if (hasAssociatedApps)
						{
							hLogo = getHeight()/10;
							wLogo = logo.width * hLogo/logo.height;
							centerLogo = hLogo;
							topLogo = centerLogo-hLogo/2;
						}
						else
						{
							hLogo -= getHeight()*5/100;
							wLogo = logo.width * hLogo/logo.height;
							centerLogo -= getHeight()*5/100;
							topLogo = centerLogo-hLogo/2;
						}
					}
					
					// Without the signature logo below, the credit logo is centred vertically
					// instead.
					if (!GenericConsts.SHOW_MOZZO_SIGNATURE)
					{
						centerLogo = getHeight() >> 1;
						topLogo = centerLogo-hLogo/2;
					}
					
					matrix.reset();
					matrix.setScale ((float)wLogo/logo.width, (float)hLogo/logo.height);
					matrix.postTranslate ((getWidth()-wLogo)>>1 , topLogo );
					
					// Both paths place the bitmap with the same matrix. With hardware acceleration
					// it is drawn as a BitmapShader filling its exact destination rectangle;
					// otherwise it is drawn by drawBitmap with the configured filter flag.
					if(MozzoHardwareAcc.isHardwareAccelerated(this))
					{
						Shader shader = new BitmapShader(logo.bmp, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);

						shader.setLocalMatrix(matrix);

						paint.setShader(shader);
						canvas.drawRect((getWidth()-wLogo)>>1 , topLogo, ((getWidth()-wLogo)>>1) + wLogo, topLogo + hLogo, paint);
						paint.setShader(null);
					}
					else
					{
						paint.setFilterBitmap(GenericConsts.FILTER_BITMAP_STORE_DEFAULT);
						canvas.drawBitmap(logo.bmp, matrix, paint);	
					}											
					
					// The lock flag of each fetched bitmap is cleared once it has been drawn; the
					// icon blocks and the close button follow the same step.
					logo.lock = false;
				}
				
				// LOGO MOZZO + POWERED BY
				MozzoBitmap logo2 = null;
				
				if (GenericConsts.SHOW_MOZZO_SIGNATURE)
				{
					logo2 = MozzoBitmapManager.instance.getFromResources(GenericConsts.RES_DRAW_LOGO_MOZZO);
				}
				
				if(logo2 != null)
				{
					// The signature logo mirrors the credit logo's sizing but sits low, centred at
					// 8/9 of the height with apps or 3/4 without.
					if (hasAssociatedApps)
					{
						hLogo = getHeight()/6;
						centerLogo = getHeight()*8/9;
					}
					else
					{
						hLogo = getHeight()/3;
						centerLogo = (getHeight()*3/4);
					}
					
					topLogo = centerLogo-hLogo/2;
					
					wLogo = logo2.width * hLogo/logo2.height;
					if (wLogo > getWidth())
					{
						wLogo = 3 * getWidth()/4;
						hLogo = logo2.height * wLogo/logo2.width;
						topLogo = centerLogo-hLogo/2;
					}
					
					if(showIcons != 0)
					{
						if (hasAssociatedApps)
						{
							hLogo = getHeight()/10;
							wLogo = logo2.width * hLogo/logo2.height;
							// With icons, the signature moves up to clear the icon row: to 70% of
							// the height with apps, or to 75%-15%=60% without.
							centerLogo = (getHeight()*70/100);
							topLogo = centerLogo-hLogo/2;
						}
						else
						{
							hLogo -= getHeight()*5/100;
							wLogo = logo2.width * hLogo/logo2.height;
							centerLogo = (getHeight()*3/4) - getHeight()*15/100;
							topLogo = centerLogo-hLogo/2;
						}
					}
					
					matrix.reset();
					matrix.setScale ((float)wLogo/logo2.width, (float)hLogo/logo2.height);
					matrix.postTranslate ((getWidth()-wLogo)>>1 , topLogo );
					
					topLogo = centerLogo-hLogo/2;
					
					if(MozzoHardwareAcc.isHardwareAccelerated(this))
					{
						Shader shader = new BitmapShader(logo2.bmp, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);

						shader.setLocalMatrix(matrix);

						paint.setShader(shader);

						canvas.drawRect((getWidth()-wLogo)>>1 , topLogo, ((getWidth()-wLogo)>>1) + wLogo, topLogo + hLogo, paint);
						paint.setShader(null);
					}
					else
					{
						paint.setFilterBitmap(GenericConsts.FILTER_BITMAP_STORE_DEFAULT);
						canvas.drawBitmap(logo2.bmp, matrix, paint);	
					}
					
					
					logo2.lock = false;
					
					// The text height is 1/24 of the panel height. It is centred horizontally,
					// with its baseline one text height above the signature logo's top.
					int hText = getHeight() / 24;
					
					Rect b = new Rect();
					// POWERED BY
					paint.setTextSize(hText);
					paint.setAntiAlias(true);
					paint.setColor(Color.WHITE);
					paint.getTextBounds(GenericConsts.POWERED, 0, GenericConsts.POWERED.length(), b);
					canvas.drawText(GenericConsts.POWERED, ((getWidth()-b.width())>>1), (topLogo-b.height()), paint);
				}
				
				
				// The free-device icon is anchored bottom-left with a 12 px margin and scaled to
				// 18% (apps) or 23% of the panel height. Example: panel height 600, no apps, icon
				// 100 px high gives scale 1.38, drawn height 138 and top 600-138-12=450.
				if ((showIcons & 0x01) == 1)
				{
					MozzoBitmap freeDeviceLogo = MozzoBitmapManager.instance.getFromResources(GenericConsts.RES_DRAW_FREE_DEVICE);

					if(freeDeviceLogo != null)
					{
						float scaleFdLogo;

						if (hasAssociatedApps)
						{
							scaleFdLogo = (getHeight()*18/100) / (float) freeDeviceLogo.height;
						}
						else
						{
							scaleFdLogo = (getHeight()*23/100) / (float) freeDeviceLogo.height;
						}
						
						topLogo = (int) (getHeight() - scaleFdLogo*freeDeviceLogo.height) - 12;
						
						matrix.reset();
						matrix.setScale(scaleFdLogo, scaleFdLogo);
						matrix.postTranslate (12 , topLogo);
						
						if(MozzoHardwareAcc.isHardwareAccelerated(this))
						{
							Shader shader = new BitmapShader(freeDeviceLogo.bmp, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
	
							shader.setLocalMatrix(matrix);
	
							paint.setShader(shader);
	
							canvas.drawRect(12, topLogo, 12 + scaleFdLogo*freeDeviceLogo.width, topLogo + scaleFdLogo*freeDeviceLogo.height, paint);
							paint.setShader(null);
						}
						else
						{
							paint.setFilterBitmap(GenericConsts.FILTER_BITMAP_STORE_DEFAULT);
							canvas.drawBitmap(freeDeviceLogo.bmp, matrix, paint);
						}
						freeDeviceLogo.lock = false;
					}
				}
				
				int leftShift;
				
				if ((showIcons & 0x02) == 2)
				{
					MozzoBitmap mozzoReaderDeviceLogo = MozzoBitmapManager.instance.getFromResources(GenericConsts.RES_DRAW_MOZZOREADER_DEVICE);

					if(mozzoReaderDeviceLogo != null)
					{
						float scaleFdLogo;

						if (hasAssociatedApps)
						{
							scaleFdLogo = (getHeight()*18/100) / (float) mozzoReaderDeviceLogo.height;
						}
						else
						{
							scaleFdLogo = (getHeight()*23/100) / (float) mozzoReaderDeviceLogo.height;
						}
						
						topLogo = (int) (getHeight() - scaleFdLogo*mozzoReaderDeviceLogo.height) - 12;
						
						// When the free-device icon also shows, the reader icon moves right by its
						// own scaled width plus a 12 px gap, so the two sit side by side.
						leftShift = (int) ((showIcons & 0x01) == 1 ? scaleFdLogo*mozzoReaderDeviceLogo.width + 12 : 0);
						   
						matrix.reset();
						matrix.setScale(scaleFdLogo, scaleFdLogo);
						matrix.postTranslate (12+leftShift , topLogo);
						
						if(MozzoHardwareAcc.isHardwareAccelerated(this))
						{
							Shader shader = new BitmapShader(mozzoReaderDeviceLogo.bmp, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
	
							shader.setLocalMatrix(matrix);
	
							paint.setShader(shader);
	
							canvas.drawRect(12+leftShift, topLogo, 12+leftShift + scaleFdLogo*mozzoReaderDeviceLogo.width, topLogo + scaleFdLogo*mozzoReaderDeviceLogo.height, paint);
							paint.setShader(null);
						}
						else
						{
							paint.setFilterBitmap(GenericConsts.FILTER_BITMAP_STORE_DEFAULT);
							canvas.drawBitmap(mozzoReaderDeviceLogo.bmp, matrix, paint);
						}
						mozzoReaderDeviceLogo.lock = false;
					}
				}
				
				// MOZZO READER VERSION
				int hText;
				
				// Large and xlarge screens use smaller text (1/36 of the height instead of 1/24).
				// The version is right-aligned 15 px from the edge, with its baseline raised by
				// the text height plus 5 px.
				if ((context.getApplicationContext().getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE)
				{
					hText = getHeight() / 36;
				}
				else
				{
					hText = getHeight() / 24;
				}
				
				Rect b = new Rect();
				paint.setTextSize(hText);
				paint.setAntiAlias(true);
				paint.setColor(Color.WHITE);
				paint.getTextBounds(GenericConsts.READER_VERSION_NAME, 0, GenericConsts.READER_VERSION_NAME.length(), b);
				canvas.drawText(GenericConsts.READER_VERSION_NAME, (getWidth()-b.width()-15), (getHeight()-b.height()-5), paint);
				
				
			}
		};
		
		// Replaces the Button's normal look with the close bitmap, stretched independently on each
		// axis to fill the button's bounds.
		close = new Button(context) {
			
			@Override
			public void onDraw(Canvas canvas) {
				MozzoBitmap ibmp = MozzoBitmapManager.instance.getFromResources(MozzoConsts.RES_DRAW_CLOSE);

				if (ibmp != null) {
					Matrix m = new Matrix();
					m.setScale((float)getWidth() / (float)ibmp.width, (float)getHeight() / (float)ibmp.height);

					if(MozzoHardwareAcc.isHardwareAccelerated(this))
					{
						Shader shader = new BitmapShader(ibmp.bmp, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
						Paint p = new Paint();

						shader.setLocalMatrix(m);

						p.setShader(shader);

						canvas.drawRect(0, 0, getWidth(), getHeight(), p);						
					}
					else
					{
						Paint p = new Paint();
						p.setFilterBitmap(GenericConsts.FILTER_BITMAP_STORE);
						canvas.drawBitmap(ibmp.bmp, m, p);
					}
					ibmp.lock = false;
				}
			}
		};
		
		// The background only reacts to state changes: it posts a redraw and returns false, so the
		// button repaints on press without any state image.
		close.setBackgroundDrawable(new StateListDrawable() {
			@Override
			protected synchronized boolean onStateChange(int[] states)
			{
				postInvalidate();
				return false;
			}
		});

		close.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				SubscriptionWebViewPopup.this.controller.closeInfoPopup();
			}
		});
		
		// Without this, onDraw would not run for the panel or for this ViewGroup, so the panel and
		// the dimming layer would not be drawn.
		panel.setWillNotDraw(false);
		setWillNotDraw(false);
		
		addView(panel);
		addView(close);
		
		// The list is added after the panel and the button, so it is drawn above both.
		if (controller.contentStore.associatedApplications != null && controller.contentStore.associatedApplications.length()>0)
		{
			hasAssociatedApps = true;

			associatedAppView = new AssociatedAppList(context, controller);
			addView(associatedAppView);
		}
		else
		{
			hasAssociatedApps = false;
		}
	}

	@Override
	public void onDraw(Canvas canvas)
	{
		// Fills the whole popup area before the children are drawn, dimming the screen behind the
		// panel.
		if (GenericConsts.SHADOW_OVER_SCREEN_WHEN_DOWNLOAD) {
			// draw the shadow
			Paint paint = new Paint();
			paint.setColor(GenericConsts.SHADOW_OVER_SCREEN_COLOR);
			paint.setStyle(Style.FILL);
			canvas.drawRect(0, 0, getWidth(), getHeight(), paint);
		}
	}
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// Sizes and showIcons are recomputed only when the bounds change; other layout passes keep
		// the previous child positions.
		if(changed)
		{
			// Starts from the shorter side, so the panel fits in either orientation. Example:
			// 800x480 with no apps and no icons gives w=480, then w=320 and h=240.
			int w = (r-l)>(b-t)?b-t:r-l;
			int h;
			
			showIcons = 0;
			
			if (controller.contentStore.isFreeDevice)
			{
				showIcons |= 0x01;
			}
			
			if (controller.contentStore.isMozzoReaderDevice)
			{
				showIcons |= 0x02;
			}
			
			if(!hasAssociatedApps)
			{
				if(showIcons==0)
				{
					w = w*2/3;
					h = w*3/4;
				}
				else
				{
					w = w*7/8;
					h = w*3/4;
				}
			}
			else
			{
				// With an app list, the panel uses 90% of the shorter side for its height and 80%
				// for its width.
				h = w*9/10;
				w = w*8/10;
				
				if(associatedAppView!=null)
				{
					int heightShift = 0;
					
					if (showIcons!=0)
					{
						heightShift = h/10;
					}
					
					// The list gets half the panel height, minus a tenth when icons are shown, and
					// is centred then lifted by that shift plus h/24. Example: a 480 side gives
					// h=432 and w=384; with icons the shift is 43 and the height 216-43=173.
					int originalHeight = h/2-heightShift;
					
					if (!GenericConsts.SHOW_MOZZO_SIGNATURE)
					{
						// Without the signature, the list is h/5 taller, but its top is computed
						// from the shorter height, so the extra height extends downward into the
						// space the signature logo would use.
						int topAssociatedAppView = ((b-t-originalHeight)>>1) - heightShift - h/24;
						
						associatedAppView.measure(MeasureSpec.makeMeasureSpec(w*8/10, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(originalHeight+h/5, MeasureSpec.EXACTLY));
						associatedAppView.layout((r-l-associatedAppView.getMeasuredWidth())>>1, topAssociatedAppView, (r-l+associatedAppView.getMeasuredWidth())>>1, topAssociatedAppView+associatedAppView.getMeasuredHeight());
					}
					else
					{
						associatedAppView.measure(MeasureSpec.makeMeasureSpec(w*8/10, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(originalHeight, MeasureSpec.EXACTLY));
						associatedAppView.layout((r-l-associatedAppView.getMeasuredWidth())>>1, ((b-t-associatedAppView.getMeasuredHeight())>>1) - heightShift - h/24, (r-l+associatedAppView.getMeasuredWidth())>>1, ((b-t+associatedAppView.getMeasuredHeight())>>1) - heightShift - h/24);
					}
				}
			}

			
			panel.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
			panel.layout((r-l-panel.getMeasuredWidth())>>1, (b-t-panel.getMeasuredHeight())>>1, (r-l+panel.getMeasuredWidth())>>1, (b-t+panel.getMeasuredHeight())>>1);

			// A square w/10 on a side, centred on the panel's top-right corner so that half of it
			// overhangs the panel.
			close.measure(MeasureSpec.makeMeasureSpec(w/10,MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(w/10,MeasureSpec.EXACTLY));
			close.layout(panel.getRight()-(close.getMeasuredWidth()>>1), panel.getTop()-(close.getMeasuredHeight()>>1), panel.getRight()+(close.getMeasuredWidth()>>1), panel.getTop()+(close.getMeasuredHeight()>>1));
		}
	}
	
	/**
	 * @brief Closes the popup when the tap is outside the panel and forwards it to the associated application list
	 * @param x X coordinate
	 * @param y Y coordinate
	 */
	public void onSingleTap(float x, float y)
	{
		// Points exactly on the panel's edges count as inside. This test does not return early, so
		// one tap can both close the popup and reach the list.
		if (x<panel.getLeft() || x>panel.getRight() || y<panel.getTop() || y>panel.getBottom())
		{
			controller.closeInfoPopup();
		}
		
		if (hasAssociatedApps && associatedAppView.contains(x, y)) {
			associatedAppView.onSingleTap(x, y);
		}	
	}
	
	
	/**
	 * @brief Forwards a swipe starting inside the associated application list to it
	 * @param direction Direction to swipe
	 * @param startX X coordinate
	 * @param startY Y coordinate
	 * @param velocityX Velocity for the x coordinate
	 * @param velocityY Velocity for the y coordinate
	 */
	public void onSwipe(int direction, float startX, float startY, float velocityX, float velocityY) {
		// The gesture goes to the list only if it starts inside it; the list gets the coordinates
		// unchanged.
		if (hasAssociatedApps && associatedAppView.contains(startX, startY)) {
			associatedAppView.onSwipe(direction, startX, startY, velocityX, velocityY);

		}
	}
	
	/**
	 * @brief Forwards a scroll starting inside the associated application list to it
	 * @param dx X value of the scroll
	 * @param dy Y value of the scroll
	 * @param startX X coordinate
	 * @param startY Y coordinate
	 */
	public void onScroll(float dx, float dy, float startX, float startY) {
		if (hasAssociatedApps && associatedAppView.contains(startX, startY)) {
			associatedAppView.onScroll(dx, dy, startX, startY);

		}
	}
	
	/**
	 * @brief Forwards the release of the screen to the associated application list
	 */
	public void onTouchUp() {
		// Forwarded wherever the touch ends, so the list can finish a scroll or swipe that left
		// its bounds.
		if (hasAssociatedApps)
		{
			associatedAppView.onTouchUp();
		}
	}
}
