/*
 * Shows a sliding favorites panel for the reader. Favoris fills the controller's area and holds
 * one inner panel that is half its height: a header with a title, an add button and a close
 * button, an optional FavEntryEdit form, and a FavScroll list. Favorites for the current content
 * are read from the FCCS_Favoris table when the view is built. Saving or deleting one updates both
 * the table and the shared entries list. FavScroll drawing and layout, onSingleTap and onScroll
 * all read entries and scrollerShift and use 64-pixel rows. slide() runs a SimpleInterpolator
 * whose values move the panel through onLayout, and once a closing animation ends the component
 * removes itself from the controller.
 */
package com.melvarex.mozzo.generic;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.StateListDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melvarex.mozzo.MozzoBitmap;
import com.melvarex.mozzo.MozzoBitmapManager;
import com.melvarex.mozzo.MozzoCmptOverController;
import com.melvarex.mozzo.MozzoConsts;
import com.melvarex.mozzo.MozzoReaderController;
import com.melvarex.mozzo.service.googlebilling.MozzoDatabase;

import java.util.ArrayList;
import java.util.Iterator;

public class Favoris extends ViewGroup implements MozzoCmptOverController, SimpleInterpolatorListener, Animation.AnimationListener
{
	private MozzoReaderController 		controller = null;
	/**
	 * Fraction of the panel's height by which it is pushed down: 0 shows it fully, 1 puts it just
	 * below the bottom edge. valueInterpolated updates it.
	 */
	private float 						slide = 0;
	/**
	 * Set in onAnimationStart and cleared in onAnimationEnd; while it is true the close button
	 * does not start another slide.
	 */
	private boolean 					animating = false;
	private ViewGroup 					panel;
	public boolean 						isOpen = false;
	private Button 						closeButton;
	/**
	 * Worked out in the panel's onLayout and read by its onDraw; it stays 0 until the first
	 * layout, so the header separator is skipped before then.
	 */
	private int 						headerHeight = 0;
	private Paint 						paint = new Paint();
	private MelvarexButton				addButton; 
	/**
	 * Non-null while the add form is on screen; the add button checks it, so at most one form
	 * exists.
	 */
	private FavEntryEdit 				currentEntry = null;
	/**
	 * Row i of the list sits at scrollerShift + 64 * i, so this order decides where each favorite
	 * is drawn and hit-tested.
	 */
	private ArrayList <FavEntry>		entries = new ArrayList <FavEntry>();
	private FavScroll					scroller;
	/**
	 * Vertical offset of the list; onScroll keeps it at or below 0.
	 */
	private float						scrollerShift = 0;
	private Context context;
	
	public Favoris (Context context, final MozzoReaderController controller)
	{
		super (context);
		this.controller = controller;
		this.context = context;
		
		panel = new ViewGroup (context){
			@Override
			public void onDraw (Canvas canvas)
			{
				paint.setAntiAlias (true);

				paint.setColor (0xFF222222);
				paint.setStyle (Paint.Style.FILL); 
				
				canvas.drawRect (0, 0, getWidth (), getHeight (), paint);
				
				if (headerHeight > 0)
				{
					paint.setStyle (Paint.Style.STROKE);
					paint.setColor (0xFF111111);
					canvas.drawLine (0, headerHeight, getWidth (), headerHeight, paint);
					paint.setColor (0xFF666666);
					canvas.drawLine (0, headerHeight + 1, getWidth (), headerHeight + 1, paint);
				}
				
				// Title text is half the header height, e.g. a 40-pixel header gives 20-pixel
				// text.
				paint.setTextSize (headerHeight >> 1);
				paint.setColor (0xFFFFFFFF);
				paint.setStyle (Paint.Style.FILL);
				
				Rect bounds = new Rect ();
				
				paint.getTextBounds (GenericConsts.FAVORIS, 0, GenericConsts.FAVORIS.length (), bounds);
				
				// Centres the title: x is half the space left beside the text, and the baseline
				// sits at (headerHeight + textHeight) / 2 so the glyphs straddle the header's
				// middle.
				canvas.drawText (GenericConsts.FAVORIS, (getWidth () - bounds.width ()) * 0.5f, 
						 (headerHeight + bounds.height ()) * 0.5f, paint);
			}
			
			@Override
			protected void onLayout (boolean changed, int l, int t, int r, int b)
			{
				// The header is a tenth of the controller's smaller side, clamped to 24..48
				// pixels. For example, 1280x720 gives 72, clamped to 48, and 320x200 gives 20,
				// raised to 24.
				int h = controller.getHeight ();
				int w = controller.getWidth ();
					
				if (h > w)
					headerHeight = w / 10;
				else
					headerHeight = h / 10;
						
				if (headerHeight < 24)
					headerHeight = 24;
				else if (headerHeight > 48)
					headerHeight = 48;
				
				closeButton.measure (MeasureSpec.makeMeasureSpec (headerHeight, MeasureSpec.EXACTLY), 
									 MeasureSpec.makeMeasureSpec (headerHeight, MeasureSpec.EXACTLY));
				closeButton.layout (r - headerHeight, 0, r, headerHeight);

				// The add button is three quarters of the header tall and starts an eighth down,
				// so it is centred vertically: a 48 header gives height 36, top 6, bottom 42.
				addButton.measure (MeasureSpec.makeMeasureSpec (0, MeasureSpec.UNSPECIFIED), 
							 	   MeasureSpec.makeMeasureSpec (headerHeight * 3 >> 2, MeasureSpec.EXACTLY));
				addButton.layout (8, headerHeight >> 3, 8 + addButton.getMeasuredWidth (), (headerHeight >> 3) + addButton.getMeasuredHeight ());
				
				int remainingHeight = getHeight () - headerHeight;
				
				// While the form is shown it takes an 80dp band under the header, inset 16 pixels
				// each side, and that height is taken from the list.
				if (currentEntry != null)
				{
					currentEntry.measure (MeasureSpec.makeMeasureSpec (getWidth () - 32, MeasureSpec.EXACTLY), 
							 			  MeasureSpec.makeMeasureSpec (Utils.convertDIPToDeviceMeasurement (getContext (), 80), MeasureSpec.EXACTLY));
					currentEntry.layout (16, headerHeight + 4, getWidth () - 16, headerHeight + Utils.convertDIPToDeviceMeasurement (getContext (), 80));
					remainingHeight -= Utils.convertDIPToDeviceMeasurement (getContext (), 80);
				}
				
				remainingHeight -= 4;
				
				// The list gets whatever height is left after a 4-pixel gap and is anchored to the
				// panel's bottom edge.
				scroller.measure (MeasureSpec.makeMeasureSpec (getWidth () - 32, MeasureSpec.EXACTLY), 
			 					  MeasureSpec.makeMeasureSpec (remainingHeight, MeasureSpec.EXACTLY));
				scroller.layout (16, getHeight () - remainingHeight, getWidth () - 16, getHeight ());
				
				
			}
		};
		
		closeButton = new Button (context){
			
			@Override
			public void onDraw (Canvas canvas)
			{		
				MozzoBitmap bmp = MozzoBitmapManager.instance.getFromResources (MozzoConsts.RES_DRAW_CLOSE);
				Paint paint = new Paint ();
				
				// When pressed, 50 is taken from each colour channel with alpha unchanged, which
				// darkens the close icon.
				if (isPressed ())
				{
					ColorMatrix cm = new ColorMatrix ();
					
					cm.set (new float [] 
								        {	1,	0,	0,	0,	-50,
								        	0,	1,	0,	0,	-50,
								        	0,	0,	1,	0,	-50,
								        	0,	0,	0,	1,	0});
					
					paint.setColorFilter (new ColorMatrixColorFilter (cm));
				}
				
				Rect src = new Rect (0, 0, bmp.width, bmp.height);
				Rect dst = new Rect (0, 0, getWidth (), getHeight ());
				paint.setFilterBitmap (MozzoConsts.FILTER_BITMAP);
				canvas.drawBitmap (bmp.bmp, src, dst, paint);
				
				bmp.lock = false;
			}
		};
		
		// This background only posts an invalidate when the button's state changes, so onDraw
		// reruns and the pressed darkening appears or clears.
		closeButton.setBackgroundDrawable (new StateListDrawable ()
		{
			@Override
			protected synchronized boolean onStateChange (int[] states)
			{
				postInvalidate ();
				return false;
			}
			
		});
		
		closeButton.setOnClickListener (new OnClickListener ()
		{
			public void onClick (View view)
			{
				// The keyboard is hidden even when a slide is already running and the click is
				// otherwise ignored.
				if (!animating)
					slide (false);
				
				InputMethodManager imm = (InputMethodManager) Favoris.this.context.getSystemService (Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow (getWindowToken (), 0);
			}
		});
		
		addButton = new MelvarexButton (context);
		addButton.setResIcon (GenericConsts.RES_DRAW_ADD_FAV_STAR, false);
		addButton.setText (GenericConsts.ADD_TO_FAVORITES);
		addButton.shadow = false;
		addButton.setOnClickListener (new OnClickListener ()
		{
			public void onClick (View view)
			{
				// The form takes the page shown at click time; the panel's onLayout positions it
				// once it has been added.
				if (currentEntry == null)
				{
					currentEntry = new FavEntryEdit (getContext (), controller.magView.currentPage);
					panel.addView (currentEntry);
				}
			}
		});
		
		scroller = new FavScroll (context);
		
		panel.addView (addButton);
		panel.addView (closeButton);
		panel.addView (scroller);
		
		addView (panel);
		
		// Only the inner panel paints (background, header and title); the outer view draws nothing
		// itself.
		panel.setWillNotDraw (false);
		setWillNotDraw (true);
		
		// Runs after the scroller exists, because each loaded entry adds its delete button to it.
		initFromDB ();
	}
	
	private void initFromDB ()
	{
		MozzoDatabase.init (getContext ().getApplicationContext ());
		// Selects page and description for this content id, oldest first, so the list order
		// follows creation date. A null cursor leaves the list empty.
		Cursor cursor = MozzoDatabase.selectIfExists ("FCCS_Favoris", new String [] {"PageNum", "Description"}, 
				"ContentID = " + DatabaseUtils.sqlEscapeString (String.valueOf (controller.magView.mzFile.contentId)), null, null, null, "Date ASC", false);
		
		if (cursor != null)
		{
			if (cursor.moveToFirst ())
			{
				do
				{
					final FavEntry entry = new FavEntry ();
					entry.page = cursor.getInt (cursor.getColumnIndex ("PageNum"));
					entry.description = cursor.getString (cursor.getColumnIndex ("Description"));
					entry.deleteButton = new MelvarexButton (getContext ());
					entry.deleteButton.shadow = false;
					entry.deleteButton.setResIcon (GenericConsts.RES_DRAW_POUBELLE, false);
					// Deleting removes the table row, the list entry and the button view, in that
					// order; src is the delete button itself.
					entry.deleteButton.setOnClickListener (new OnClickListener ()
					{
						public void onClick (View src)
						{
							removeEntry (entry);
							entries.remove (entry);
							scroller.removeView (src);
						}
					});
					
					entries.add (entry);
					scroller.addView (entry.deleteButton);
				} while (cursor.moveToNext ());
			}
				
			cursor.close ();
		}
	}
	
	private void saveEntry (FavEntry entry)
	{
		// single quotes are doubled so the description stays inside its SQL literal
		MozzoDatabase.insert ("INSERT INTO FCCS_Favoris (ContentID, PageNum, Description) VALUES (" + DatabaseUtils.sqlEscapeString (String.valueOf (controller.magView.mzFile.contentId)) + ", '" + entry.page 
				+ "', '" + String.valueOf (entry.description).replace ("'", "''") + "')");
	}
	
	private void removeEntry (FavEntry entry)
	{
		// Matches on content id, page and description, so every row sharing those three values is
		// removed by one delete.
		MozzoDatabase.delete ("DELETE FROM FCCS_Favoris WHERE ContentID = " + DatabaseUtils.sqlEscapeString (String.valueOf (controller.magView.mzFile.contentId)) + " AND " 
				+ "PageNum = '" + entry.page + "' AND Description = '" + String.valueOf (entry.description).replace ("'", "''") + "'");
	}

	public void slide (boolean open)
	{	
		SimpleInterpolator dlgAnim;
		
		// Opening sets slide to 1 at once so the panel starts below the view and moves up from 1
		// to 0; closing moves it from 0 down to 1.
		if (open)
		{
			slide = 1;
			dlgAnim = new SimpleInterpolator (this, 1, 0);
		}
		else
			dlgAnim = new SimpleInterpolator (this, 0, 1);
		
		// Set before the animation starts so onAnimationEnd can tell whether it finished a close.
		isOpen = open;

		dlgAnim.setDuration (750);
        dlgAnim.setAnimationListener (this);
        
        startAnimation (dlgAnim);
	}

	public void onAnimationEnd (Animation animation)
	{
		animating = false;
		// After a closing slide the component takes itself out of the controller; an opening slide
		// leaves it in place.
		if (!isOpen)
			controller.removeExtraComponent (this);
	}

	public void onAnimationRepeat (Animation animation){}
	public void onAnimationStart (Animation animation)
	{
		animating = true;
	}
	
	public void valueInterpolated (float value)
	{
		slide = value;
		// Each interpolated value only asks for layout, and onLayout turns slide into the panel's
		// position.
		requestLayout ();
	}
	
	public void layout (MozzoReaderController controller)
	{
		// Takes the controller's exact bounds.
		layout (controller.getLeft (), controller.getTop (), controller.getRight (), controller.getBottom ());
	}
	
	public void measure (MozzoReaderController controller, int width, int height)
	{
		measure (MeasureSpec.makeMeasureSpec (width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec (height, MeasureSpec.EXACTLY));
	}
	
	public void destroy ()
	{
		
	}
	
	public View getView ()
	{
		return this;
	}

	public class FavEntry
	{
		private int page;
		private String description;
		private MelvarexButton deleteButton;
	}
	
	public boolean onSingleTap (float x, float y)
	{
		if (scroller != null)
		{
			int [] coord = new int [2];
			
			// Subtracts the list's on-screen position, so x and y are treated as screen
			// coordinates and become local to the list.
			scroller.getLocationOnScreen (coord);
			
			x -= coord [0];
			y -= coord [1];
			
			if (y > 0)
			{
				Iterator <FavEntry> i = entries.iterator ();
				// Walks the rows in 64-pixel steps from the scroll offset. With scrollerShift -64
				// and y = 100, row 0 spans -64..0, row 1 spans 0..64 and row 2 spans 64..128, so
				// the third favorite is chosen.
				int currentY = (int) scrollerShift;
				
				while (i.hasNext ())
				{
					FavEntry currentEntry = i.next ();
					if (y > currentY && y < currentY + 64)
					{
						// A tap inside the delete button's horizontal span is skipped here so only
						// the button's own click handler reacts.
						if (!(x > currentEntry.deleteButton.getLeft () && x < currentEntry.deleteButton.getRight ()))
						{
							controller.magView.goToPage (currentEntry.page, false);
							slide (false);
							break;
						}
					}
					currentY += 64;
				}
			}
		}

		// Taps are always reported as consumed, even outside the list.
		return true;
	}
	
	public boolean onDoubleTap (float x, float y)
	{
		return true;
	}
	
	public boolean onScroll (float dx, float dy, float startX, float startY)
	{
		if (scroller != null)
		{
			int [] coord = new int [2];
			
			scroller.getLocationOnScreen (coord);
			
			// Only drags that start below the list's top edge scroll it.
			if (startY > coord [1])
			{
				scrollerShift -= dy;
				
				// Clamps the offset between 0 and -(n - 1) * 64, so the last row can reach the top
				// but no further. With 5 entries the limit is -256; with none it stays 0.
				if (scrollerShift > 0 || entries.isEmpty ())
					scrollerShift = 0;
				
				else if (scrollerShift <= -((entries.size () - 1) * 64))
					scrollerShift = -(entries.size () - 1) * 64;
				
				scroller.requestLayout ();
				scroller.postInvalidate ();
			}
		}
		
		return true;
	}

	public boolean onScale (float x, float y, float factor)
	{
		return true;
	}
	
	public boolean onSwipe (int direction, float startX, float startY, float velocityX, float velocityY)
	{	
		return true;
	}
	
	protected void onLayout (boolean changed, int l, int t, int r, int b)
	{
		// The panel gets the full width and half the height, and its top is the vertical middle
		// plus slide times its height. For a view 800 tall, the panel is 400, and at slide 0.5 its
		// top is 600 and its bottom 1000, partly off-screen.
		panel.measure (MeasureSpec.makeMeasureSpec (r - l, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec ((b - t) >> 1, MeasureSpec.EXACTLY));
		panel.layout (l, (t + b >> 1) + (int)(panel.getMeasuredHeight () * slide), r , b + (int)(panel.getMeasuredHeight () * slide));
	}
	
	public class FavEntryEdit extends RelativeLayout
	{
		public int 				page = -1;
		public String 			description = "";
		public TextView 		goPage;
		public EditText 		descriptionEdit;
		public ImageButton		cancelButton;
		public MelvarexButton	okButton;
		public ViewGroup		descriptionGroup;
		
		public FavEntryEdit (Context context, int page)
		{
			super (context);
			
			this.page = page;
			
			View.inflate (getContext (), GenericConsts.RES_FAVORITE_ENTRY_LAYOUT, this);

			goPage = (TextView) findViewById (GenericConsts.RES_ID_FAVORITE_ENTRY_GO_TO_PAGE_TEXT_VIEW);
			// The label shows page + 1 next to the go-to-page text.
			goPage.setText (GenericConsts.RES_STRING_GO_TO_PAGE + " " + (page + 1));
			
			descriptionEdit = (EditText) findViewById (GenericConsts.RES_ID_FAVORITE_ENTRY_DESCRIPTION_EDIT_TEXT);
			
			cancelButton = (ImageButton) findViewById (GenericConsts.RES_ID_FAVORITE_ENTRY_CLOSE_BUTTON);
			cancelButton.setOnClickListener (new OnClickListener ()
			{
				public void onClick(View view)
				{
					// Clearing currentEntry lets the add button open a new form; the layout
					// request gives its band back to the list.
					currentEntry = null;
					panel.removeView (FavEntryEdit.this);
					panel.requestLayout ();
					
					InputMethodManager imm = (InputMethodManager) Favoris.this.context.getSystemService (Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow (descriptionEdit.getWindowToken (), 0);
				}
			});
			
			okButton = (MelvarexButton) findViewById (GenericConsts.RES_ID_FAVORITE_ENTRY_OK_BUTTON);
			okButton.shadow = false;
		
			okButton.setOnClickListener (new OnClickListener()
			{
				public void onClick(View v)
				{
					// Builds the same kind of entry as initFromDB, with a delete button that
					// removes the row, the list item and the button.
					final FavEntry entry = new FavEntry ();
					
					entry.description = descriptionEdit.getText ().toString ();
					entry.description = entry.description.replaceAll ("'", "'");
					entry.page = FavEntryEdit.this.page;
					
					entry.deleteButton = new MelvarexButton (Favoris.this.getContext ());
					entry.deleteButton.shadow = false;
					entry.deleteButton.setResIcon (GenericConsts.RES_DRAW_POUBELLE, false);
					entry.deleteButton.setOnClickListener (new OnClickListener ()
					{
						public void onClick (View src)
						{
							removeEntry (entry);
							entries.remove (entry);
							scroller.removeView (src);
						}
					});
					
					// The row is written to the table before the entry joins the list and its
					// button joins the scroller.
					saveEntry (entry);
					
					entries.add (entry);
					
					// Cleared so the add button can open another form once this one is removed
					// below.
					currentEntry = null;
					
					InputMethodManager imm = (InputMethodManager) Favoris.this.context.getSystemService (Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow (descriptionEdit.getWindowToken (), 0);
					
					scroller.addView (entry.deleteButton);
					panel.removeView (FavEntryEdit.this);
				}
			});
		}
	}
	
	public class FavScroll extends ViewGroup
	{
		public FavScroll (Context context)
		{
			super (context);
			setWillNotDraw (false);
		}
		
		public void onDraw (Canvas canvas)
		{
			Iterator <FavEntry> i = entries.iterator ();
			
			// Draws only rows that overlap the visible area (top above -64 and below the height);
			// rows off-screen are skipped but still advance the offset.
			int currentY = (int) scrollerShift;
			
			while (i.hasNext ())
			{
				FavEntry currentEntry = i.next ();
				
				if (currentY > -64 && currentY < getHeight ())
				{
					Paint paint = new Paint ();
					
					// A vertical gradient over the 64-pixel row, from opaque grey at its top to
					// transparent at its bottom, softened by a 2-pixel blur.
					LinearGradient gradient = new LinearGradient (0,currentY, 0, currentY + 64, 0xFF444444, 0x00222222, Shader.TileMode.REPEAT);
					
					paint.setAntiAlias (true);
					paint.setShader (gradient);
					paint.setMaskFilter (new BlurMaskFilter (2, BlurMaskFilter.Blur.NORMAL));
					
					canvas.drawRect (0, currentY, getWidth (), currentY + 64, paint);
					
					Paint paintLine = new Paint ();
					
					paintLine.setColor (0xFF666666);
					paintLine.setAntiAlias (true);
					canvas.drawLine (0, currentY + 64, getWidth (), currentY + 64, paintLine);
					
					Paint paintText = new Paint ();
					
					paintText.setTextSize (28);
					paintText.setAntiAlias (true);
					paintText.setColor (0xFFFFFFFF);
					// The description is drawn at 28 pixels with its baseline 32 down the row, and
					// the page label at 16 pixels with its baseline 56 down.
					canvas.drawText (currentEntry.description, 4, currentY + 32, paintText);
					
					paintText.setTextSize (16);
					paintText.setColor (0xFF999999);
					canvas.drawText (GenericConsts.RES_STRING_GO_TO_PAGE + " " + (currentEntry.page + 1), 4, currentY + 56, paintText);
				}
				currentY += 64;
			}
		}
		
		protected void onLayout (boolean changed, int l, int t, int r, int b)
		{
			Iterator <FavEntry> i = entries.iterator ();
			
			int currentY = (int) scrollerShift;
			int width = r - l;
			
			while (i.hasNext ())
			{
				FavEntry currentEntry = i.next ();
				
				// Every delete button is 48 pixels tall, right-aligned 8 pixels from the edge and
				// centred on the row's middle. A row at 64 puts the button at 72..120. Buttons are
				// placed for all rows, including those off-screen.
				currentEntry.deleteButton.measure (MeasureSpec.makeMeasureSpec (0, MeasureSpec.UNSPECIFIED), 
		 										   MeasureSpec.makeMeasureSpec (48, MeasureSpec.EXACTLY));
				currentEntry.deleteButton.layout (width - currentEntry.deleteButton.getMeasuredWidth () - 8, 
												  currentY + 32 - (currentEntry.deleteButton.getMeasuredHeight () >> 1),
												  width - 8, 
												  currentY + 32 + (currentEntry.deleteButton.getMeasuredHeight () >> 1));
			
				currentY += 64;
			}
		}
	}
}
