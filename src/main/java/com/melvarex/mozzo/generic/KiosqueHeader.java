/*
 * Builds the header bar of the kiosk screen: a back or info button and a kiosk-list button on the
 * left, a background bitmap stretched to the bar's height, a logo on the right, and the optional
 * kiosk name between them. Button clicks go to the KiosqueController or finish the hosting
 * Activity. onDraw uses the right edge of kiosquesButton, which onLayout sets, to keep the logo
 * and the text from overlapping the buttons. The public kiosqueName is read on each draw, and
 * setting it does not itself trigger a redraw.
 */
package com.melvarex.mozzo.generic;

import android.app.Activity;
import android.content.Context;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.view.View;
import android.view.ViewGroup;

import com.melvarex.mozzo.MozzoBitmap;
import com.melvarex.mozzo.MozzoBitmapManager;
import com.melvarex.mozzo.utils.MozzoHardwareAcc;

public class KiosqueHeader extends ViewGroup { 
	public MelvarexButton kiosquesButton = null;
	private MelvarexButton backButton = null;
	private KiosqueController controller = null;
	
	/**
	 * Drawn only when non-null and non-empty.
	 */
	public String kiosqueName = null;
	
    public KiosqueHeader(Context context, final KiosqueController controller) {
      super(context);
      this.controller = controller;
      
      backButton = new MelvarexButton(context); 
      backButton.setText("");
      backButton.shadow = false;
      
      // The same flag is tested again in the click handler, so the icon and the action always
      // match: info icon with showInfo, back icon with finishing the Activity.
      if(GenericConsts.KIOSQUE_HOME_BUTTON_IS_HIDDEN == 1)
      	backButton.setResIcon(GenericConsts.RES_DRAW_KIOSQUE_SHOW_INFOS, false);
      else
    	backButton.setResIcon(GenericConsts.RES_DRAW_BACK_FROM_KIOSQUE, false);
      
      backButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if(GenericConsts.KIOSQUE_HOME_BUTTON_IS_HIDDEN == 1)
					controller.showInfo();
				else
					((Activity)getContext()).finish();
			}
      });
      addView(backButton);
    
      kiosquesButton = new MelvarexButton(context); 
      kiosquesButton.setText(GenericConsts.RES_STRING_KIOSQUES);
      kiosquesButton.shadow = false;
      
      kiosquesButton.setResIcon(GenericConsts.RES_DRAW_KIOSQUES_ICON, true);
      
      kiosquesButton.setOnClickListener(new OnClickListener() {
			public void onClick(View sender) {
				controller.showKiosqueList();
			}
      });
      addView(kiosquesButton);
      
      // A ViewGroup skips onDraw by default, and clearing this flag makes onDraw run.
      setWillNotDraw(false); 
    }
    
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// Buttons take 60% of the header height, never less than 24 px: a 50 px header gives 30,
		// and a 30 px header gives 18, which is raised to 24.
		int btnHeight = getHeight() * 60/100;
		if(btnHeight < 24)
			btnHeight = 24;
		
		// The unspecified width lets each button take its natural width, while the height is
		// forced to btnHeight.
		backButton.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(btnHeight, MeasureSpec.EXACTLY));
		kiosquesButton.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(btnHeight, MeasureSpec.EXACTLY));
	
		backButton.layout(4,  4, 4 + backButton.getMeasuredWidth(), 4 + backButton.getMeasuredHeight());
		// Both buttons sit 4 px from the top, with the kiosk button 4 px right of the back button:
		// a 40 px wide back button puts it at x = 48.
		kiosquesButton.layout(8 + backButton.getMeasuredWidth(),  4, 8 + backButton.getMeasuredWidth() + kiosquesButton.getMeasuredWidth(), 4 + kiosquesButton.getMeasuredHeight());
	}
 
  @Override
  public void onDraw(Canvas canvas) {
	Paint backpaint = new Paint();  
	MozzoBitmap back = MozzoBitmapManager.instance.getFromResources(GenericConsts.RES_DRAW_HEADER_BACK);
		
	
	if(back != null) {
		Matrix m = new Matrix();
		
		BitmapShader backshader= new BitmapShader(back.bmp, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
		
		// Only the vertical axis is scaled, so a 20 px high bitmap in a 60 px header is stretched
		// 3 times, and the CLAMP mode repeats its last column past its width.
		m.setScale(1, (float)getHeight() / back.height );
	
		backpaint.setFilterBitmap(true);
				
		backshader.setLocalMatrix(m);
		backpaint.setShader(backshader);
        
		canvas.drawRect(0, 0, getWidth(), getHeight(), backpaint);
		back.lock = false;
	}	
		
	MozzoBitmap title = MozzoBitmapManager.instance.getFromResources(GenericConsts.RES_DRAW_LOGO_NAVBAR);
	
	if(title == null)
		return;

	Paint paint = new Paint();  
	paint.setFilterBitmap(true);
		
	// The integer product is divided before it becomes a float, so a 61 px header gives 42, not
	// 42.7; the width keeps the bitmap's ratio, so a 200x100 logo becomes 84 px wide.
	float titleHeight = getHeight()*70/100;
	float titleWidth = title.width*titleHeight / title.height;
	
	RectF dstTitleRect = new RectF(getWidth()-titleWidth-8, 0, getWidth() - 8, titleHeight);
    
	
	// When the right-aligned logo would reach into the kiosk button, it is centred on the
	// three-quarter mark instead: width 320 and logo 84 give left 198, right 282.
	if(dstTitleRect.left < kiosquesButton.getRight()) {
		dstTitleRect.left = getWidth()*0.75f-titleWidth*0.5f;
		dstTitleRect.right = getWidth()*0.75f+titleWidth*0.5f;
	}
	
	Matrix m = new Matrix();
	
	
	// Scales the bitmap to the rectangle's size, then moves it to the rectangle's corner.
	m.setScale(dstTitleRect.width()/title.width, dstTitleRect.height()/title.height);
	
	m.postTranslate(dstTitleRect.left, dstTitleRect.top);
	
    // Both branches paint the logo into dstTitleRect with the same matrix, one through a
    // shader-filled rectangle and one through drawBitmap.
    if(MozzoHardwareAcc.isHardwareAccelerated(this)) {
	    BitmapShader shader = new BitmapShader(title.bmp, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
			
		shader.setLocalMatrix(m);
		paint.setShader(shader);
		
		canvas.drawRect(dstTitleRect, paint);
	}
	else
		canvas.drawBitmap(title.bmp, m, paint);
	
	title.lock = false;
	
	if(kiosqueName != null && kiosqueName.length() > 0 ) {
        Paint textPaint = new Paint();
        
        textPaint.setTextSize(titleHeight*0.5f);
        textPaint.setColor(Color.WHITE);
        textPaint.setAntiAlias(true);
       
        float textWidth = textPaint.measureText(kiosqueName);
        int startX;
        
        // Text centred on the whole width is kept unless it would touch the button or the logo; it
        // is then centred in the gap between them and squeezed horizontally if wider than the gap:
        // a 150 px text in a 100 px gap gets scale 0.67.
        if(((getWidth() - textWidth)*0.5f < kiosquesButton.getRight() || (getWidth() + textWidth)*0.5f > dstTitleRect.left)) {
        	if(textWidth > dstTitleRect.left - kiosquesButton.getRight()) {
        		textPaint.setTextScaleX((dstTitleRect.left - kiosquesButton.getRight())/textWidth);
        		textWidth = textPaint.measureText(kiosqueName);
        	}
        	startX = (int)(((float)kiosquesButton.getRight() + dstTitleRect.left - textWidth)*0.5f);
        }
        else
        	startX = (int)((getWidth() - textWidth)*0.5f);
        
        Rect r = new Rect();
        textPaint.getTextBounds(kiosqueName, 0, kiosqueName.length(), r);
        
      
        // The baseline sits at three quarters of the logo height, 31.5 px for a 42 px logo.
        canvas.drawText(kiosqueName, startX,titleHeight*0.25f+titleHeight*0.5f, textPaint);
	}
	}
}
