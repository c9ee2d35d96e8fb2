/*
 * Draws a bottom menu that rests as a thin tab (the languette) and slides up to show four icon
 * buttons with text labels, and decides for each reader gesture whether to open, close or swallow
 * it. measure(controller, w, h) sizes the view and layout(controller) places it against the
 * controller's bottom edge from opened, animating and slide. slideMenu starts a SimpleInterpolator
 * whose values arrive in valueInterpolated, which stores them in slide and requests a new layout.
 * onAnimationStart and onAnimationEnd bracket the slide by setting animating and then flipping
 * opened. menuButtonIsLocked is shared by the click handlers and openMenu so a second press is
 * ignored while one is being handled or an openMenu slide runs.
 */
package com.melvarex.mozzo.generic;

import android.app.Activity;
import android.content.Context;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.StateListDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.Button;

import com.melvarex.mozzo.MozzoBitmap;
import com.melvarex.mozzo.MozzoBitmapManager;
import com.melvarex.mozzo.MozzoCmptOverController;
import com.melvarex.mozzo.MozzoConsts;
import com.melvarex.mozzo.MozzoReaderController;
import com.melvarex.mozzo.utils.MozzoHardwareAcc;

public class MenuReader extends ViewGroup implements MozzoCmptOverController, SimpleInterpolatorListener, Animation.AnimationListener {
	
	/** flag to know if we are currently sliding */
	public volatile boolean animating = false;
	
	/** flag to know if we should display the menu state or the languette state */
	public volatile boolean opened = false;
	
	/** position of the whole menu component from the bottom of the screen */
	public int slide = 0;
	
	/** height of the part of the menu always visible */
	public int languetteHeight;
	
	/** width of the part of the menu always visible */
	public int languetteWidth;
	
	private MenuButton pagesButton;
	
	private MenuButton favorisButton;
	
	private MenuButton coverButton;
	
	private MenuButton homeButton;
	
	private MozzoReaderController controller;
	
	/**
	 * Refreshed on every onLayout; both this view's onDraw and MenuButton.onDraw read it to choose
	 * shader-based drawing over drawBitmap.
	 */
	private boolean hardwareAcc = false;
	
	/**
	 * Null until the favourites button first opens a panel; each press replaces it with a new
	 * instance, and the pages button reads its isOpen flag.
	 */
	private Favoris favorisView;
	
	/**
	 * Set by openMenu and held until onAnimationEnd; the click handlers set it only for their own
	 * synchronous run.
	 */
	private boolean menuButtonIsLocked;
	
	
	/**
	 * Buttons are added as home, cover, pages, favourites, but onLayout places them left to right
	 * as cover, home, pages, favourites.
	 */
	public MenuReader(Context context, MozzoReaderController controller){
		super(context);

		this.controller = controller;

		homeButton = new MenuButton(context);
		// In kiosque mode both ids are the same icon, so pressing the home button does not change
		// its image.
		if(GenericConsts.KIOSQUE_HOME_BUTTON_IS_HIDDEN == 1){
			homeButton.id = GenericConsts.RES_DRAW_KIOSQUES_ICON;
			homeButton.altId = GenericConsts.RES_DRAW_KIOSQUES_ICON;
		} else {
			homeButton.id = GenericConsts.RES_DRAW_HOME_BUTTON;
			homeButton.altId = GenericConsts.RES_DRAW_HOME_BUTTON_ALT;
		}
		addView(homeButton);

		coverButton = new MenuButton(context);
		coverButton.id = GenericConsts.RES_DRAW_COVER_BUTTON;
		coverButton.altId = GenericConsts.RES_DRAW_COVER_BUTTON_ALT;
		addView(coverButton);

		pagesButton = new MenuButton(context);
		pagesButton.id = GenericConsts.RES_DRAW_PAGES_BUTTON;
		pagesButton.altId = GenericConsts.RES_DRAW_PAGES_BUTTON_ALT;
		addView(pagesButton);

		favorisButton = new MenuButton(context);
		favorisButton.id = GenericConsts.RES_DRAW_FAVORIS_BUTTON;
		favorisButton.altId = GenericConsts.RES_DRAW_FAVORIS_BUTTON_ALT;
		addView(favorisButton);

		coverButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// openMenu toggles, so this closes the menu if it is open, and it does nothing
				// while the lock is held; the jump to page 0 happens in every case.
				openMenu(); 
				MenuReader.this.controller.magView.goToPage(0,false);

			}
		});

		pagesButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				if(menuButtonIsLocked)
					return;

				menuButtonIsLocked = true;

				// Page navigation opens only when none is shown and the favourites panel is not
				// open.
				if(MenuReader.this.controller.pageNav == null && !(MenuReader.this.favorisView != null && MenuReader.this.favorisView.isOpen)){
					MenuReader.this.controller.pageNavigation();
					MenuReader.this.controller.magView.closeAllActivated(true,false);
					MenuReader.this.controller.magView.routeEventsToActivated = true;
					MenuReader.this.controller.magView.activatedComponent.add(MenuReader.this.controller.pageNav);
					// Flips opened and zeroes slide without running an animation, so the next
					// layout jumps the menu straight to its other resting position.
					MenuReader.this.opened = !MenuReader.this.opened;
					MenuReader.this.animating = false;
					MenuReader.this.slide = 0;		
				}

				menuButtonIsLocked = false;
			}
		});

		homeButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				if(menuButtonIsLocked)
					return;

				// The cast needs this view's context to be an Activity, otherwise it throws.
				menuButtonIsLocked = true;
				
				((Activity)getContext()).finish();
				
				menuButtonIsLocked = false;
			}
		});

		favorisButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				if(menuButtonIsLocked)
					return;

				menuButtonIsLocked = true;

				// Favourites open only when the controller reports isSlideClosed; slideMenu then
				// toggles the menu, and the lock is released below while that slide is still
				// running.
				if(MenuReader.this.controller.isSlideClosed) {
					MenuReader.this.controller.magView.closeAllActivated(true, false);
					favorisView = new Favoris(getContext(), MenuReader.this.controller);
					MenuReader.this.controller.addExtraComponent(favorisView);
					favorisView.slide(true);
					slideMenu(); 
				}

				menuButtonIsLocked = false;
			}
		});

		// a ViewGroup skips onDraw unless told otherwise
		setWillNotDraw(false);

	}
	
	/**
	 * The lock is not released here but in onAnimationEnd, so for the 500 ms slide every button
	 * and further openMenu call is ignored.
	 */
	public void openMenu(){
		
		if(menuButtonIsLocked)
			return;
				
		menuButtonIsLocked = true;
		slideMenu(); 
	}

	
	/**
	 * Open and at rest, the whole view sits flush with the bottom; otherwise its top is raised by
	 * slide above the tab position. Example: height 160, tab 30, bottom 800 gives top 770 when
	 * closed, 640 when open, and 700 midway with slide 70.
	 */
	public void layout(MozzoReaderController mag){
		if (opened && slide == 0 && !animating){
			layout(mag.getLeft(), mag.getBottom() - getMeasuredHeight(), mag.getRight(), mag.getBottom());
		}
		else
			layout(mag.getLeft(), mag.getBottom() - languetteHeight - slide, mag.getRight(), mag.getBottom() + (getMeasuredHeight() - languetteHeight) - slide);
	}
	
	/**
	 * h is the shorter screen side times RATIO_MENU_HEIGHT, clamped to MIN/MAX_MENU_HEIGHT; a
	 * FORCE_MENU_HEIGHT other than -1 replaces it unclamped. The final height adds the tab on top
	 * of h, and the width is taken exactly.
	 */
	public void measure(MozzoReaderController mag, int width, int height) {
		
		int h;
		int toUse = (width < height) ? width : height;
		
		if (GenericConsts.FORCE_MENU_HEIGHT != -1)
			h = GenericConsts.FORCE_MENU_HEIGHT ;
		else {
			h = (int) (toUse * GenericConsts.RATIO_MENU_HEIGHT);
			
			if (h > GenericConsts.MAX_MENU_HEIGHT) 
				h = GenericConsts.MAX_MENU_HEIGHT;
			else if (h < GenericConsts.MIN_MENU_HEIGHT) 
				h = GenericConsts.MIN_MENU_HEIGHT;
		}
		
		languetteHeight = GenericConsts.MENU_LANGUETTE_HEIGHT;
		languetteWidth  = GenericConsts.MENU_LANGUETTE_WIDTH;
		
		measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(h + languetteHeight, MeasureSpec.EXACTLY));
	}
	
	@Override
	public void onDraw(Canvas canvas) {
		
		// The shadow covers the lower half of the tab strip across the full width, fading from
		// fully transparent to 0x55 black toward the tab's bottom.
		LinearGradient lg = new LinearGradient(0, languetteHeight >> 1, 0, languetteHeight,
                0x00000000, 0x55000000, Shader.TileMode.CLAMP);
		
		Paint shadowPaint = new Paint();
		shadowPaint.setShader(lg);
		
		canvas.drawRect(0, languetteHeight >> 1, getMeasuredWidth(), languetteHeight, shadowPaint);
		
		MozzoBitmap bitmap = MozzoBitmapManager.instance.getFromResources(GenericConsts.RES_DRAW_ARROW);
			
		if (bitmap != null) {
			
			// The arrow is as tall as the tab and keeps its aspect ratio, drawn at the top-left: a
			// 40×20 bitmap with a 30 px tab becomes 60 px wide.
			float arrow_height = languetteHeight;
			float arrow_width  = arrow_height * bitmap.width / bitmap.height;
				
			RectF dstIcon = new RectF(0 , 0, arrow_width, arrow_height);
			
			Paint background_paint = new Paint();
			
			Matrix m = new Matrix();
			m.setScale(dstIcon.width()/bitmap.width, dstIcon.height()/bitmap.height);
			m.postTranslate(dstIcon.left, dstIcon.top);
			
			background_paint.setFilterBitmap(MozzoConsts.FILTER_BITMAP_DEFAULT);
			
			// Both branches map the bitmap through the same matrix into dstIcon; only the drawing
			// call differs.
			if (hardwareAcc) {
				BitmapShader shader = new BitmapShader(bitmap.bmp, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
				shader.setLocalMatrix(m);
				background_paint.setShader(shader);
				
				canvas.drawRect(dstIcon, background_paint);
			} else canvas.drawBitmap(bitmap.bmp, m, background_paint);
			
			bitmap.lock = false;
		} 
		
		// In the closed resting state only the shadow and arrow are drawn; the dark panel and
		// labels appear once a slide starts.
		if(animating || opened){   
			Paint paint = new Paint();
			paint.setColor(0xFF222222);
			paint.setStyle(Paint.Style.FILL);

			canvas.drawRect(0, languetteHeight, getMeasuredWidth(), getMeasuredHeight() + languetteHeight, paint);

			Paint paint1 = new Paint();
			// Text size is 20% of the button area height, e.g. 160 − 30 = 130 gives 26 px.
			paint1.setTextSize((getMeasuredHeight() - languetteHeight) * 0.2f);
			paint1.setColor(Color.WHITE);
			paint1.setAntiAlias(true);
			
			// cover:
			float tw = paint1.measureText(GenericConsts.FIRST_PAGE);
			// Since + binds tighter than >>, the x term is the button's horizontal centre. The
			// baseline sits a third of the button's height above its bottom plus one text size,
			// just below the icon, which fills the top two thirds.
			canvas.drawText(GenericConsts.FIRST_PAGE, (coverButton.getLeft() + coverButton.getRight() >> 1) - (tw * 0.5f), 
					coverButton.getBottom() - coverButton.getMeasuredHeight()/3 + paint1.getTextSize(), paint1);
			
			// pages:
			tw = paint1.measureText(GenericConsts.PAGES);
			canvas.drawText(GenericConsts.PAGES, (pagesButton.getLeft() + pagesButton.getRight() >> 1) - (tw * 0.5f), 
					pagesButton.getBottom() - coverButton.getMeasuredHeight()/3 + paint1.getTextSize(), paint1);

			// store 
			
			if(GenericConsts.KIOSQUE_HOME_BUTTON_IS_HIDDEN == 1){

				tw = paint1.measureText(GenericConsts.RES_STRING_KIOSQUE);
				canvas.drawText(GenericConsts.RES_STRING_KIOSQUE, (homeButton.getLeft() + homeButton.getRight() >> 1) - (tw * 0.5f), 
						homeButton.getBottom() - homeButton.getMeasuredHeight()/3 + paint1.getTextSize(), paint1);

			} else {

				tw = paint1.measureText(GenericConsts.STORE);
				canvas.drawText(GenericConsts.STORE, (homeButton.getLeft() + homeButton.getRight() >> 1) - (tw * 0.5f), 
						homeButton.getBottom() - homeButton.getMeasuredHeight()/3 + paint1.getTextSize(), paint1);

			}
			//favoris
			tw = paint1.measureText(GenericConsts.FAVORIS);
			canvas.drawText(GenericConsts.FAVORIS, (favorisButton.getLeft() + favorisButton.getRight() >> 1) - (tw * 0.5f), 
					favorisButton.getBottom() - coverButton.getMeasuredHeight()/3 + paint1.getTextSize(), paint1);
		}
	}
	
	public void destroy(){}

	public View getView() {return this;}

	/**
	 * Taps near the tab toggle the menu and are consumed; every tap is consumed during a slide.
	 */
	public synchronized boolean onSingleTap(float x, float y) {
		
		if (animating)
			return true;
		
		int coord[] = new int[2];
		this.getLocationOnScreen(coord);

		// The hit zone spans languetteWidth from the view's left edge and one tab height above and
		// below its top edge: with the view at (0, 770) and a 30 px tab, y from 740 to 800 hits.
		if ((x >= coord[0]) && (x <= coord[0] + languetteWidth) && (y >= (coord[1] - languetteHeight)) && (y <= coord[1] + languetteHeight)){
			
			slideMenu();
			
			return true;
		}
		
		if (opened && (y >= coord[1])) // block tap event under menu (menu in overmode)
			return true;
		
		return false;
	}
	
	
	private void slideMenu(){
		// When open it slides from the full panel height (minus the tab) down to 0, which closes
		// it; when closed it slides 0 up to that height. This view is the listener, so the start
		// and end callbacks update the flags.
		SimpleInterpolator si = (opened) ? new SimpleInterpolator(this, getMeasuredHeight() - languetteHeight, 0.0f) :
										   new SimpleInterpolator(this, 0.0f, getMeasuredHeight() - languetteHeight);
		
		si.setDuration(500);
		si.setAnimationListener(this);
		
		startAnimation(si);
	}

	@Override
	public void onAnimationEnd(Animation animation) {
		// Resetting slide to 0 together with flipping opened makes layout pick the matching
		// resting position; releasing the lock re-enables the buttons.
		opened = !opened;
		animating = false;
		slide = 0;
		menuButtonIsLocked = false;
	}

	@Override
	public void onAnimationRepeat(Animation animation) {}

	@Override
	public void onAnimationStart(Animation animation) {
		animating = true;
	}

	@Override
	public void valueInterpolated(float interpolation) {
		
		// Values that arrive before onAnimationStart sets animating are ignored; the buttons are
		// invalidated so their icons redraw at the new position.
		if (animating)
			slide = (int) interpolation;
		
		requestLayout();
		coverButton.postInvalidate();
		pagesButton.postInvalidate();
		homeButton.postInvalidate();
		favorisButton.postInvalidate();
	}

	/**
	 * When open, a pinch starts closing the menu and passes on; when closed it is swallowed only
	 * while a slide runs.
	 */
	public synchronized boolean onScale(float x, float y, float factor) {
		
		if (opened){
			if (!animating)
				slideMenu();
			return false;
		}
		else
			return animating;
	}

	public synchronized boolean onScroll(float dx, float dy, float startX, float startY) {
		
		if (opened){
			if (!animating)
				slideMenu();
			return false;
		}
		else
			return animating;
	}

	public synchronized boolean onSwipe(int direction, float x, float y, float velocityX, float velocityY) {
		
		int coord[] = new int[2];
		this.getLocationOnScreen(coord);

		// The swipe zone reaches five tab heights below the top edge, wider than the tap zone, and
		// a swipe there slides in either direction and is passed on.
		if ((x >= coord[0]) && (x <= coord[0] + languetteWidth) && (y >= (coord[1] - languetteHeight)) && (y <= coord[1] + languetteHeight * 5)){

			if (!animating)
				slideMenu();	
			
			return false;
		}
		else
			return animating;
	}

	public synchronized boolean onDoubleTap(float x, float y) {
		
		if (opened){
			if (!animating)
				slideMenu();
			return false;
		}
		else 
			return animating;
	}	
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		
		// Rechecked here because acceleration is only known once the view is attached and laid
		// out.
		hardwareAcc = MozzoHardwareAcc.isHardwareAccelerated(this);
		
		// The cover icon's aspect ratio sets the cell width for all four buttons; with no bitmap
		// the buttons are not laid out.
		MozzoBitmap ref_bitmap = MozzoBitmapManager.instance.getFromResources(GenericConsts.RES_DRAW_COVER_BUTTON);
		
		if (ref_bitmap != null) {
			int top        = languetteHeight;
			int cellHeight = getMeasuredHeight() - languetteHeight;
			int cellWidth  = (int) ((float)ref_bitmap.width / ref_bitmap.height * cellHeight);
			
			// Four cells share the width with five equal gaps: width 480 and cellWidth 90 give
			// interval 24, so cells span 24–114, 138–228, 252–342 and 366–456.
			int interval = (getMeasuredWidth() - cellWidth * 4) / 5;
			
			ref_bitmap.lock = false;
			
			coverButton.layout  (interval                  , top, interval + cellWidth             , top + cellHeight);
			
			// In kiosque mode the home button's top moves down to 1.3 times the tab height, making
			// it shorter than the others.
			if(GenericConsts.KIOSQUE_HOME_BUTTON_IS_HIDDEN == 1)
			homeButton.layout  (interval * 2 + cellWidth * 1 , (int)(top*1.3), (interval + cellWidth) * 2 , top + cellHeight);
			else
			homeButton.layout  (interval * 2 + cellWidth * 1 , top, (interval + cellWidth) * 2 , top + cellHeight);
			
			pagesButton.layout(interval * 3 + cellWidth * 2, top, (interval + cellWidth) * 3  , top + cellHeight);
			favorisButton.layout(interval * 4 + cellWidth * 3, top, (interval + cellWidth) * 4, top + cellHeight);
	
			// Exact measure specs give each button the cell size that MenuButton.onDraw reads
			// through getMeasuredWidth and getMeasuredHeight.
			coverButton.measure(MeasureSpec.makeMeasureSpec (cellWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec (cellHeight, MeasureSpec.EXACTLY));
			pagesButton.measure(MeasureSpec.makeMeasureSpec (cellWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec (cellHeight, MeasureSpec.EXACTLY));
			homeButton.measure(MeasureSpec.makeMeasureSpec (cellWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec (cellHeight, MeasureSpec.EXACTLY));
			favorisButton.measure(MeasureSpec.makeMeasureSpec (cellWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec (cellHeight, MeasureSpec.EXACTLY));
		}
	}
	
	/**
	 * Button that paints only a bitmap, switching from id to altId while pressed.
	 */
	private class MenuButton extends Button {
		
		public int id;
		public int altId;

		public MenuButton(Context context) {
			super(context);
			// The background reports no visual change itself but invalidates the button on every
			// state change, so pressing and releasing redraw it with the other bitmap.
			setBackgroundDrawable(new StateListDrawable(){  
				@Override protected synchronized boolean onStateChange(int[] states) {  
					postInvalidate();
					return false;
				}
			});
			
			ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT );

			setLayoutParams(lp);
		}

		@Override
		public void onDraw(Canvas canvas) {
			
			MozzoBitmap bitmap;
			
			if (isPressed()){
				bitmap = MozzoBitmapManager.instance.getFromResources(altId);
			}
			else{
				bitmap = MozzoBitmapManager.instance.getFromResources(id);
			}
			if (bitmap == null)
				return;
			
			// The icon area is the middle two thirds of the width and the top two thirds of the
			// height: a 90×120 button gives (15, 0, 75, 80).
			Rect dstIcon = new Rect(getMeasuredWidth() / 6, 0, 5 * getMeasuredWidth() / 6, 2 * getMeasuredHeight() / 3);
			
			Paint background_paint = new Paint();
			
			Matrix m = new Matrix();
			// Dividing by 1.3 makes the kiosque icon fill about 77% of the area in each direction,
			// anchored at its top-left corner.
			if (id == GenericConsts.RES_DRAW_KIOSQUES_ICON) // the kiosque icon is drawn smaller than the others
				m.setScale((float)dstIcon.width() / (bitmap.width * 1.3f), (float)dstIcon.height() / (bitmap.height * 1.3f));
			else
				m.setScale((float)dstIcon.width() / bitmap.width, (float)dstIcon.height() / bitmap.height);
			m.postTranslate(dstIcon.left,dstIcon.top);
			
			background_paint.setFilterBitmap(true);
			
			if (hardwareAcc) {
				BitmapShader shader = new BitmapShader(bitmap.bmp, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
				shader.setLocalMatrix(m);
				background_paint.setShader(shader);
				
				canvas.drawRect(dstIcon, background_paint);
			} else canvas.drawBitmap(bitmap.bmp, m, background_paint);
			
			bitmap.lock = false;
		}
	}
}
