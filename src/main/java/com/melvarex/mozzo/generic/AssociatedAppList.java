/*
 * Custom view that draws a titled, rounded frame holding a vertically scrollable list of rows from
 * controller.contentStore.associatedApplications, a JSON array. Each row shows a gradient
 * background, an icon loaded asynchronously, a label and a description. Outside gesture handling
 * calls onScroll, onSwipe, onTouchUp and onSingleTap. The shared shift offset drives drawing,
 * hit-testing and the SimpleInterpolator animations that report back through valueInterpolated.
 * onMeasure must run before drawing or tapping, since it computes the row size and title metrics
 * that every other method reads.
 */
package com.melvarex.mozzo.generic;

import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;

import com.at.ATParams;
import com.flurry.android.FlurryAgent;
import com.melvarex.mozzo.MozzoBitmap;
import com.melvarex.mozzo.MozzoBitmapLoadListener;
import com.melvarex.mozzo.MozzoBitmapManager;
import com.melvarex.mozzo.MozzoConsts;
import com.melvarex.mozzo.MozzoGestureListener;

import org.json.JSONObject;

public class AssociatedAppList extends View implements MozzoBitmapLoadListener,SimpleInterpolatorListener,Animation.AnimationListener
{
	
	private LibraryController controller;
	private float textWidth,textHeight;
	/**
	 * Vertical scroll offset in pixels: 0 puts the first row at the top of the list area and
	 * negative values scroll down; clipShift allows half a row of overscroll, which onTouchUp
	 * animates back.
	 */
	private int shift = 0;
	private Paint rectPaint;
	private RectF outerRect;
	/**
	 * Set in onMeasure: for a width of 400, appWidth is 380 and each row is appHeight = 95 pixels
	 * tall.
	 */
	private int appWidth,appHeight;
	/**
	 * 0 means idle, 1 means a snap-back to an exact offset, and 2 means a fling driven by
	 * velocity.
	 */
	private int animationType;
	private Context context;
	
	
	public AssociatedAppList(Context context,LibraryController controller)
	{
		super(context);
		this.controller = controller;
		this.context = context;
		setWillNotDraw(false);
		this.rectPaint = new Paint();
		this.rectPaint.setAntiAlias(true);
		this.rectPaint.setColor(0xff666666);
		this.rectPaint.setStyle( Paint.Style.STROKE );
		
	}
	
	@Override
	public void onDraw(Canvas canvas)
	{
		
		Paint textPaint = getTextPaint();
		canvas.drawText(GenericConsts.ASSOCIATED_APPS_TITLE, ((float)getWidth()-textWidth)*0.5f, textHeight+4, textPaint);
		
		canvas.drawRoundRect(outerRect, 8, 8, rectPaint);
		
		int saveId = canvas.save();
		// Clips rows to the area inside the frame below the title, from x = 8 to width-9 and from
		// textHeight+12 to height-9; the border is drawn after the restore so rows cannot cover
		// it.
		canvas.clipRect( 8, textHeight+12, getMeasuredWidth()-9, getMeasuredHeight()-9);
		
		try
		{
			// A JSON error on any entry stops the remaining rows, but the catch still lets the
			// border and clip restore run.
			for(int i=0; i<controller.contentStore.associatedApplications.length(); i++)
			{
				JSONObject currentApp = controller.contentStore.associatedApplications.getJSONObject(i);
				drawApp(canvas, currentApp, i);
			}
		}
		catch(Exception e)
		{
			Log.e("MOZZO", "Exception caught " + e.toString());
			e.printStackTrace();
		}
		
		canvas.restoreToCount(saveId);
		canvas.drawRect( 8, textHeight+12, getMeasuredWidth()-9, getMeasuredHeight()-9, rectPaint);
		
	}
	
	/**
	 * Besides returning the paint, this sets the textHeight and textWidth fields used for layout,
	 * clipping and hit-testing. For a width of 400, the text is 20 pixels tall with a 360-pixel
	 * limit, and a measured width of 450 gives a scaleX of 0.8.
	 */
	private Paint getTextPaint()
	{
		Paint textPaint = new Paint();
		float maxTextWidth = getMeasuredWidth()*9/10;
		
		textHeight = getMeasuredWidth()/20f;
		textPaint.setColor(0xffffffff);
		textPaint.setTextSize(textHeight);
		textPaint.setAntiAlias(true);
		
		textWidth = textPaint.measureText(GenericConsts.ASSOCIATED_APPS_TITLE);
		
		if(textWidth>maxTextWidth)
		{
			textPaint.setTextScaleX(maxTextWidth/textWidth);
			textWidth = textPaint.measureText(GenericConsts.ASSOCIATED_APPS_TITLE);
		}
		
		return textPaint;
	}
	
	private void drawApp(Canvas canvas, JSONObject currentApp,int index)throws Exception
	{
		// Row i starts at listTop + i*appHeight + shift. With appHeight 95, textHeight 20 and
		// shift -50, row 2 starts at y = 190 + 32 - 50 = 172.
		int x = 8+appHeight/5;
		int y = (int)(index*appHeight + textHeight + 12) + shift;
		int y_end = y + appHeight;
		
		// Rows lying entirely outside the visible list area are skipped.
		if(y<getMeasuredHeight()-9 && y_end>textHeight+12)
		{
		
		
			LinearGradient gradient = new LinearGradient(0,y,0, y_end, GenericConsts.DOWNLOAD_PANEL_COLOR_1, GenericConsts.DOWNLOAD_PANEL_COLOR_2, Shader.TileMode.REPEAT);
	
			Paint gradientPaint = new Paint();
			gradientPaint.setAntiAlias(true);
			gradientPaint.setShader(gradient);
			canvas.drawRect(8, y, getMeasuredWidth()-9, y_end, gradientPaint);
			
			int yIcon = y+appHeight/10;
			boolean drawEmpty = true;
			if(currentApp.has("picture"))
			{
				String imageURL = currentApp.getString("picture");
				if(imageURL!=null && imageURL.length()>0)
				{
					// Returns null until the image is ready; bitmapLoaded then triggers a redraw,
					// and a grey placeholder is drawn meanwhile.
					MozzoBitmap bmp = MozzoBitmapManager.instance.getBitmapFromURLAsync(imageURL, this);
					
					if(bmp!=null)
					{
						Matrix m = new Matrix();
						Paint paint = new Paint();
						paint.setFilterBitmap(true);
						// The icon is stretched into a square 80% of the row height, without
						// keeping its aspect ratio.
						m.setRectToRect(new RectF(0, 0, bmp.width,bmp.height),new RectF(x, yIcon,x+appHeight*8/10,yIcon + appHeight*8/10), Matrix.ScaleToFit.FILL); 
						canvas.drawBitmap(bmp.bmp, m, paint);
						bmp.lock = false;
						drawEmpty = false;
					}
				}
			}
			
			if(drawEmpty)
			{
				Paint emptyIconPaint = new Paint();
				emptyIconPaint.setAntiAlias(true);
				emptyIconPaint.setStyle(Paint.Style.FILL);
				emptyIconPaint.setColor(0xff999999);
				canvas.drawRoundRect(new RectF(x, yIcon,x+appHeight*8/10,yIcon + appHeight*8/10), 8, 8, emptyIconPaint);
			}
			
			Paint textPaint = new Paint();
			// Label and description are squeezed horizontally to fit the space to the right of the
			// icon column.
			float maxTextWidth = appWidth - appHeight - x;
			
			textPaint.setAntiAlias(true);
				
			if(currentApp.has("label"))
			{
				String label = currentApp.getString("label");
				float textHeight = appHeight/4;
	
				textPaint.setColor(0xffffffff);
				textPaint.setTextSize(textHeight);
		
				float textWidth = textPaint.measureText(label);
		
				if(textWidth > maxTextWidth)
				{
					textPaint.setTextScaleX(maxTextWidth/textWidth);
					textWidth = textPaint.measureText(label);
				}
				
				// The label baseline sits one label height below the icon top; the description
				// baseline sits 60% of a row height below it.
				canvas.drawText(label, x+appHeight, yIcon + textHeight, textPaint);
			}
			
			if(currentApp.has("description"))
			{
				
				String label = currentApp.getString("description");
				float textHeight = appHeight/5;
	
				textPaint.setColor(0xff999999);
				textPaint.setTextSize(textHeight);
		
				float textWidth = textPaint.measureText(label);
		
				if(textWidth > maxTextWidth)
				{
					textPaint.setTextScaleX(maxTextWidth/textWidth);
					textWidth = textPaint.measureText(label);
				}
				
				canvas.drawText(label, x+appHeight, yIcon + appHeight*6/10, textPaint);
			}

		}
		
	}

	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		
		getTextPaint();
		
		appWidth = getMeasuredWidth()-20;
		appHeight = appWidth/4;
		
		outerRect = new RectF(0, 0, getMeasuredWidth()-1, getMeasuredHeight()-1);
	}
	
	/**
	 * Uses postInvalidate, so the redraw request works even when called off the UI thread.
	 */
	@Override
	public void bitmapLoaded(MozzoBitmap loadedBitmap)
	{
		postInvalidate();
	}
	
	/**
	 * Compares against getLeft, getTop and the other bounds, so x and y must be in the parent's
	 * coordinates, and points on the edge do not count.
	 */
	public boolean contains(float x, float y)
	{
		if(x>getLeft() && x<getRight() && y>getTop() && y<getBottom())
		return true;
		
		return false;
	}
	
	public void onSwipe(int direction, float startX, float startY, float velocityX, float velocityY)
	{
		// Only vertical swipes start a fling, and only when they begin inside the list area.
		if(direction==MozzoGestureListener.SWIPE_DOWN || direction==MozzoGestureListener.SWIPE_UP)
		{
			if(startY>getTop() + textHeight + 12 && startY<getTop() + getMeasuredHeight()-9)
			{
				// The interpolated value starts at the swipe velocity and falls to 0 over
				// |velocity|*0.75 ms, so a velocity of 2000 lasts 1.5 seconds.
				SimpleInterpolator interpolator = new SimpleInterpolator(this, velocityY , 0);
				
				interpolator.setDuration((long)Math.abs(velocityY*0.75f));
				
				interpolator.setAnimationListener(this);
				
				animationType = 2;
				
				startAnimation(interpolator);
			}
		}
	}

	@Override
	public void onAnimationEnd(Animation animation)
	{
		// When a fling ends, onTouchUp snaps back any overscroll that is left.
		if(animationType == 1)
		animationType = 0;
		else if(animationType == 2)
		{
			animationType = 0;
			onTouchUp();
		}
	}

	@Override
	public void onAnimationRepeat(Animation animation)
	{
		
		
	}

	@Override
	public void onAnimationStart(Animation animation)
	{
		
		
	}

	@Override
	public void valueInterpolated(float interpolation)
	{
		// In a snap-back the value is the new offset itself; in a fling it is a velocity, and 4%
		// of it is added on each call.
		if(animationType==1)
		{
			shift = (int) interpolation;
		}
		else if(animationType==2)
		{
			shift += interpolation*0.04f;
			int bakShift = shift;
		
			clipShift();
			
			// If clipShift had to clamp the offset, the fling has hit a limit, so it is cancelled
			// and a snap-back starts.
			if( shift != bakShift )
			{
				getAnimation().cancel();
				setAnimation(null);
				onTouchUp();
			}
		}
		
		postInvalidate();
	}
	
	/**
	 * Allows half a row of overscroll at both ends. With appHeight 95, a 300-pixel area and 5
	 * entries, max = 475 - 300 + 47 = 222; if all rows fit, max is 47.
	 */
	private void clipShift()
	{
		if(shift > appHeight>>1)
		shift = appHeight>>1;
		else
		{
			int scrollHeight = (int) ( getMeasuredHeight()-9-(textHeight+12) );
			int entryNum = controller.contentStore.associatedApplications.length();
			
			int max = entryNum * appHeight - scrollHeight + (appHeight>>1);
			
			if(entryNum * appHeight < scrollHeight)
			max = appHeight>>1;

			
			if( shift < -max )
			shift = -max;
		}
	}
	
	/**
	 * A positive offset animates back to 0 over 500 ms. An offset past the bottom animates to
	 * -max, which here has no overscroll margin: 175 in the example above.
	 */
	public void onTouchUp()
	{
		if(shift>0)
		{
			SimpleInterpolator interpolator = new SimpleInterpolator(this, shift , 0);
			
			interpolator.setDuration(500);
			
			interpolator.setAnimationListener(this);
			
			animationType = 1;
			
			startAnimation(interpolator);
		}
		else
		{
			int scrollHeight = (int) ( getMeasuredHeight()-9-(textHeight+12) );
			int entryNum = controller.contentStore.associatedApplications.length();
			
			int max = entryNum * appHeight - scrollHeight;
			
			if(entryNum * appHeight < scrollHeight)
			max = 0;
			
			
			if( shift < -max )
			{
				SimpleInterpolator interpolator = new SimpleInterpolator(this, shift , -max);
			
				interpolator.setDuration(500);
			
				interpolator.setAnimationListener(this);
			
				animationType = 1;
			
				startAnimation(interpolator);
			}
		}
	}
	
	public void onScroll(float dx, float dy, float startX, float startY)
	{
		// Subtracting dy moves the content with the finger.
		shift -= dy;
		clipShift();
		
		postInvalidate();
	}
	
	public void onSingleTap(float x, float y)
	{
		if(y>getTop() + textHeight+12 && y<getTop() + getMeasuredHeight()-9)
		{
			// The tap is converted to a list-local row index. With top 0, textHeight 20, a tap at
			// y = 150 and shift -50, yLocal = 118 + 50 = 168, which gives index 1.
			int yLocal = (int) ( y-(getTop() + textHeight+12) );
			
			yLocal-=shift;
			
			int index = yLocal/appHeight;
			
			if(index>=controller.contentStore.associatedApplications.length())
			return;
			
			try
			{
				JSONObject currentApp = controller.contentStore.associatedApplications.getJSONObject(index);
				
				//LIEN internet ?
				if(currentApp.has("websiteBool"))
				{
					// A websiteBool of 1 opens websiteLink in a browser; any other value tries to
					// launch the installed package named by openApplicationLink, logging analytics
					// first.
					if(currentApp.getInt("websiteBool") == 1)
					{	
						//OPEN INTERNET
						if(currentApp.has("websiteLink"))
						{
							String openWebSiteLink = currentApp.getString("websiteLink");
							Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(openWebSiteLink));
							getContext().startActivity(browserIntent);
						}
					}
					else
					{
						//open application
						if(currentApp.has("openApplicationLink"))
						{
							if(MozzoConsts.XITI_IS_ACTIVATED)
							{	
									ATParams atp = new ATParams();
										atp.setPage("Lancement_application");
							        atp.xt_sendTag();
							}
							if(!MozzoConsts.FLURRY_APP_KEY.isEmpty())
							{
								FlurryAgent.logEvent("Lancement_application");
							}

							
							String openLink = currentApp.getString("openApplicationLink");
				
							Intent launchIntent = null;
							try{
								launchIntent = getContext().getPackageManager().getLaunchIntentForPackage(openLink);
								}
							catch (Exception e) {
								launchIntent = null;
							}

							if (launchIntent != null)
								getContext().startActivity(launchIntent);
							else
							{
								if(currentApp.has("downloadApplicationLink"))
								{
									// Only the presence of downloadApplicationLink is checked: the
									// store ID is openApplicationLink with ":" and "/" removed.
									String appID = openLink.replace(":", "").replace("/", "");
									if(GenericConsts.ACTIVATE_AMAZON){
										if (Build.MANUFACTURER.equals("Amazon")){
											Intent intent = new Intent(Intent.ACTION_VIEW);
											intent.setData(Uri.parse("amzn://apps/android?p=" + appID));
											getContext().startActivity(intent);
										}
										else{
											Uri uri = Uri.parse("http://www.amazon.com/gp/mas/dl/android?p=" + appID);
											
											Intent intent = new Intent(Intent.ACTION_VIEW, uri);
												// The web and market intents start only when
												// queryIntentActivities finds a handler, so with no
												// handler the tap does nothing.
												if (getContext().getPackageManager().queryIntentActivities(intent, 0).size() > 0) {
													getContext().startActivity(intent);
												}
										}
									}
									else{
									Uri uri = Uri.parse("market://details?id=" + appID);
									
									Intent intent = new Intent(Intent.ACTION_VIEW, uri);
										if (getContext().getPackageManager().queryIntentActivities(intent, 0).size() > 0) {
											getContext().startActivity(intent);
										}
									}
								}
							}
						}
					}

				}
			}
			catch(Exception e)
			{
				// JSON errors and activity-start failures, such as no browser for the website
				// intent, are logged and the tap is ignored.
				Log.e("MOZZO", "exception " + e.toString());
				e.printStackTrace();
			}
		}
	}
}
