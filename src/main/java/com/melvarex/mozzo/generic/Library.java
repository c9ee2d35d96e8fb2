/*
 * Renders a scrollable shelf of issue covers as a custom ViewGroup. It draws a background and
 * title, then each issue's cover image from storage with a tab, a trash icon and a date label,
 * plus a 'free issue' button laid out as a child view. Portrait mode shows one horizontal row
 * scrolled along X, and landscape shows two columns per row scrolled along Y below the title. The
 * scroll position is the pair currentIssue (first issue on screen) and shift (pixel offset from
 * it): onScroll and the fling started by onSwipe move shift, clipShift keeps it in bounds, and
 * stopScrolling rebases it on the nearest issue before an animation eases shift back to zero. Hit
 * testing in onSingleTap relies on the page sizes stored by determinePageSize and the tab sizes
 * cached by drawLanguette during onDraw.
 */
package com.melvarex.mozzo.generic;

import android.content.Context;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;

import com.melvarex.mozzo.MozzoBitmap;
import com.melvarex.mozzo.MozzoBitmapManager;
import com.melvarex.mozzo.data.MozzoIssue;
import com.melvarex.mozzo.utils.MozzoHardwareAcc;

import java.io.FileNotFoundException;
import java.util.Iterator;

/**
 *	Librairie sous forme de ViewGroup
 *
 */
public class Library extends ViewGroup implements Animation.AnimationListener, SimpleInterpolatorListener
{
	/**
	 * landscape
	 */
	public boolean landscape = false;
	/**
	 * screen header.
	 */
	public int headerHeight = 0;
	/**
	 * title height.
	 */
	private int titleHeight = 0;
	
	/**
	 * backgrounnd drawer.
	 */
	public UIDrawer drawer = null;
	/**
	 * page background drawer.
	 */
	public UIDrawer backPageDrawer = null;
	
	/**
	 * content store.
	 */
	public ContentStore contentStore;
	
	// Définition de la page
	private int pageWidth = -1;
	/**
	 * Horizontal gap between pages. In portrait it is the margin before each page; in landscape it
	 * is the margin left of, between and right of the two columns.
	 */
	private int interPage = -1;
	/**
	 * Vertical gap between landscape rows; portrait code does not use it.
	 */
	private int interPageV = -1;
	/**
	 * Pages fitting across the width in portrait, or rows fitting down the height in landscape.
	 * All page metrics stay -1 until determinePageSize runs.
	 */
	private int pagePerScreen = -1;
	
	/**
	 * Also serves as the 'sizes known' test: isOver returns false while this is not positive.
	 */
	private int pageHeight = -1;
	
	// Scrolling
	/**
	 * First issue on the screen.
	 */
	private int currentIssue = 0;
	/**
	 * Animating
	 */
	public boolean animating = false;
	/**
	 * Animation type.
	 */
	private int animationType = -1;
	/**
	 * Shift from first view.
	 */
	public int shift = 0;
	
	/**
	 * Library controller.
	 */
	private LibraryController controller;
	
	/**
	 * Scrolling
	 */
	public boolean scrolling = false;
	
	/**
	 * Height of the languette
	 */
	private int languetteHeight = -1;
	/**
	 * Width of the languette
	 */
	private int languetteWidth = -1;
	/**
	 * Border X of the languette
	 */
	private int languetteXBorder = -1;
	/**
	 * Border Y of the languette
	 */
	private int languetteYBorder = -1;
	
	/**
	 * Width of the trash can
	 */
	private int trashWidth = -1;
	/**
	 * Height of the trash can
	 */
	private int trashHeight = -1;
	/**
	 * Border X of the trash can
	 */
	private int trashX = -1;
	/**
	 * Border Y of the trash can
	 */
	private int trashY = -1;
	
	/**
	 * Hardware acceleration
	 */
	private boolean hardwareAcc = false;
	
	/**
	 * 'Free' button.
	 */
	public MelvarexButton freeButton;
	
	/**
	 * Constructor.
	 * 
	 * @param context Android context
	 * @param controller Library's controller
	 * 
	 */
	public Library(Context context, LibraryController controller)
	{
		super(context);
		
		// The click listener below reads the controller through this field when clicked, so it
		// must be set before any click can happen.
		this.controller = controller;
		freeButton = new MelvarexButton(context);
		freeButton.setVisibility(View.INVISIBLE); // Only if has free
		freeButton.setText(GenericConsts.FREE_ISSUE);
		freeButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(final View v) {
				// firstFree is read at click time, so the button follows the content store's
				// current value.
				Library.this.controller.store.goToIssue(Library.this.controller.contentStore.firstFree);
			}
		});
		addView(freeButton);
		// ViewGroup skips onDraw by default; clearing this flag lets the background, title and
		// pages draw.
		setWillNotDraw(false);
	}
	
	/**
	 * Draws the background and title, then the pages once the content store holds issues; the
	 * pages pass refreshes page sizes first.
	 */
	@Override
	public void onDraw(final Canvas canvas)
	{
		// Rien à dessiner tant que la taille est nulle
		if (this.getWidth() <= 0 || this.getHeight() <= 0) {
			return;
		}
		
		// The free button is only made visible here, once the store is ready and reports both
		// non-free and free issues; nothing in this class hides it again.
		if (this.controller.contentStore.ready && this.controller.contentStore.notFree && this.controller.contentStore.hasFree) {
			this.freeButton.setVisibility(VISIBLE);
		}
		
		// Checked on every frame because the two paths below draw bitmaps differently: a
		// BitmapShader filling a rectangle, or drawBitmap with a matrix.
		this.hardwareAcc = MozzoHardwareAcc.isHardwareAccelerated(this);
		
		// Bitmap filtering is switched off globally while the shelf is displaced by a scroll or an
		// animation. It returns to the default once shift is back at zero, and later draws that
		// set filtering read this flag.
		if (this.shift != 0) {
			// Désactivation du filtre
			GenericConsts.FILTER_BITMAP_LIBRARY = false;
		} else {
			GenericConsts.FILTER_BITMAP_LIBRARY = GenericConsts.FILTER_BITMAP_LIBRARY_DEFAULT;
		}
		
		// Dessin du fond
		if (this.drawer != null)
		{
			// A custom drawer replaces the built-in background and title entirely, so titleHeight
			// is not updated on this path.
			this.drawer.draw(canvas, this.landscape, this.getWidth(), this.getHeight());
		}
		else
		{
			if (this.landscape)
			{
				MozzoBitmap back = MozzoBitmapManager.instance.getFromResources(GenericConsts.RES_DRAW_LIBRARY_LANDSCAPE_BACK);
				if (back != null)
				{
					Paint backPaint = new Paint();
					RectF src = new RectF(0, 0, back.width, back.height),
					dst = new RectF(0, 0, this.getWidth(), this.getHeight());
					Matrix m = new Matrix();
					// FILL stretches the background to the view's exact size without keeping its
					// aspect ratio.
					m.setRectToRect(src, dst, Matrix.ScaleToFit.FILL);
					if (this.hardwareAcc) {
						Shader shader = new BitmapShader(back.bmp, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
						shader.setLocalMatrix(m);
						backPaint.setFilterBitmap(GenericConsts.FILTER_BITMAP_LIBRARY);
						backPaint.setShader(shader);
						canvas.drawRect(dst, backPaint);
					} else {
						canvas.drawBitmap(back.bmp, m, backPaint);
					}
					// Each bitmap taken from the manager has its lock flag cleared once drawn,
					// here and for every page, tab and trash image below.
					back.lock = false;
				}
				// The landscape header height is derived from the width. For example, if
				// scaleFactor came to 300 and the container ratio were 0.8, libraryHeader would be
				// 300 - 240 = 60 px and the title text 30 px.
				float scaleFactor = GenericConsts.PORTRAIT_RATIO_LIBRARY_HEIGHT * this.getWidth() / GenericConsts.LANDSCAPE_RATIO_LIBRARY_WIDTH;
				int libraryHeader = (int)(scaleFactor - scaleFactor * GenericConsts.PORTRAIT_RATIO_LIBRARY_PAGE_CONTAINER_HEIGHT);
				// Affichage du titre
				Paint paint = new Paint();
				Rect bound = new Rect();
				paint.setColor(GenericConsts.LIBRARY_HEADER_TITLE_COLOR);
				paint.setAntiAlias(true);
				paint.setTextSize(libraryHeader >> 1);
				paint.getTextBounds(GenericConsts.LIBRARY_HEADER_TITLE, 0, GenericConsts.LIBRARY_HEADER_TITLE.length(), bound);
				// The title starts at the page margin, or at 16 px before page sizes are known.
				// bound.top is negative, so subtracting it lowers the baseline by the text's
				// ascent.
				canvas.drawText(GenericConsts.LIBRARY_HEADER_TITLE, this.interPage > 0 ? this.interPage : 16, this.headerHeight + bound.height() * 0.5f - bound.top, paint);
				// Marks where landscape pages begin: drawContents clips everything above it, and
				// determinePageSize subtracts it when fitting rows.
				this.titleHeight = this.headerHeight + libraryHeader;
			}
			else
			{
				MozzoBitmap back = MozzoBitmapManager.instance.getFromResources(GenericConsts.RES_DRAW_LIBRARY_PORTRAIT_BACK);
				if (back != null)
				{
					Paint backPaint = new Paint();
					RectF src = new RectF(0, 0, back.width, back.height),
					dst = new RectF(0, 0, this.getWidth(), this.getHeight());
					Matrix m = new Matrix();
					m.setRectToRect(src, dst, Matrix.ScaleToFit.FILL);
					if (this.hardwareAcc) {
						Shader shader = new BitmapShader(back.bmp, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
						backPaint.setFilterBitmap(GenericConsts.FILTER_BITMAP_LIBRARY);
						shader.setLocalMatrix(m);
						backPaint.setShader(shader);
						canvas.drawRect(dst, backPaint);
					} else {
						canvas.drawBitmap(back.bmp, m, backPaint);
					}
					back.lock = false;
				}
				
				Paint paint = new Paint();
				// In portrait the header is the strip above the page container. For example, a
				// height of 1000 with a container ratio of 0.7 leaves 300 px, and the title is
				// drawn at half that size.
				int libraryHeader = (int)(this.getHeight() - this.getHeight() * GenericConsts.PORTRAIT_RATIO_LIBRARY_PAGE_CONTAINER_HEIGHT);
				
				// Affichage du titre
				Rect bound = new Rect();
				paint.setAntiAlias(true);
				paint.setColor(GenericConsts.LIBRARY_HEADER_TITLE_COLOR);
				paint.setTextSize(libraryHeader >> 1);
				paint.getTextBounds(GenericConsts.LIBRARY_HEADER_TITLE, 0, GenericConsts.LIBRARY_HEADER_TITLE.length(), bound);
				canvas.drawText(GenericConsts.LIBRARY_HEADER_TITLE, this.interPage > 0 ? this.interPage : 16, (libraryHeader - bound.top) * 0.5f + bound.bottom, paint);
			}
		}
		
		boolean willDrawContents = false;
		
		// Only the emptiness check needs the lock here; drawContents takes it again for its whole
		// drawing pass.
		synchronized (this.contentStore.LOCK_LIBRARY) {
			willDrawContents = (this.contentStore != null && this.contentStore.libraryIssues != null && !this.contentStore.libraryIssues.isEmpty());
		}
		
		if (willDrawContents)
		{
			// Détermination de la taille des pages, si besoin
			this.determinePageSize();
			
			// Dessin des pages
			this.drawContents(canvas);
		}
		
	}
	
	/**
	 * Dessin les pages dans le ViewGroup
	 * 
	 * @param canvas Canvas where to draw the pages.
	 */
	private void drawContents(final Canvas canvas)
	{
		// Tab and trash sizes are reset on each pass, so drawLanguette recomputes them from the
		// first page drawn and picks up size or orientation changes.
		this.languetteHeight = -1;
		this.languetteWidth = -1;
		this.languetteXBorder = -1;
		this.languetteYBorder = -1;
		this.trashWidth = -1;
		this.trashHeight = -1;
		this.trashX = -1;
		this.trashY = -1;
		
		// The lock is held for the whole walk over the issue list, so writers that take the same
		// lock wait until drawing ends.
		synchronized (this.contentStore.LOCK_LIBRARY)
		{
			Iterator<MozzoIssue> it = this.contentStore.libraryIssues.iterator();
			
			// [LANDSCAPE MODE]
			if (this.landscape)
			{
				// bOdd alternates between the left column (false) and the right column (true);
				// each pair of issues shares one row.
				boolean bOdd = false;
				
				// Limitation de l'affichage des pages sous la ligne de titre
				canvas.clipRect(new Rect(0, this.titleHeight, this.getWidth(), this.getHeight()));
				
				// Rows hold two issues, so currentIssue >> 1 is the first row shown. For example,
				// currentIssue 5, pageHeight 300, interPageV 20, shift 0 and titleHeight 100 give
				// currentY = -2*320 + 100 = -540.
				int currentY = -(this.currentIssue >> 1) * (this.pageHeight + this.interPageV) + this.shift + this.titleHeight;
				MozzoIssue current = null;
				while (it.hasNext())
				{
					current = it.next();
					
					// Rows lying entirely below or entirely above the view are skipped without
					// loading their image.
					if (!(currentY >= this.getHeight() || currentY + this.interPageV + this.pageHeight < 0))
					{
						try
						{
							// Cover images are loaded by content id from storage on every draw. A
							// missing file throws, is logged below, and leaves that slot empty.
							MozzoBitmap bitmap = MozzoBitmapManager.instance.getFromHD(current.contentId+".png");
							if (bitmap != null)
							{
								Paint paint = new Paint();
								Rect dst;
								if (!bOdd)
								{
									dst = new Rect(this.interPage, currentY + this.interPageV, this.interPage + this.pageWidth, currentY + this.pageHeight + this.interPageV);
								}
								else
								{
									// The right column starts after one page and two margins and
									// ends at 2*(interPage+pageWidth). Two columns with three
									// margins therefore fill the width split in determinePageSize.
									dst = new Rect(this.interPage * 2 + this.pageWidth, currentY + this.interPageV, (this.interPage + this.pageWidth) * 2, currentY + this.pageHeight + this.interPageV);
								}
								// Keeps the full slot before aspect fitting. drawLanguette sizes
								// the tab from it, so the tab size does not depend on the cover's
								// shape.
								Rect original = new Rect(dst);
								float whratio = (float)bitmap.width / (float)bitmap.height;
								// Covers whose width/height ratio differs from the standard page
								// are fitted to width first, then to height if too tall, then
								// bottom-aligned and centred horizontally. Example: a 200x300 slot
								// with a 200x600 bitmap has ratio 0.333; nh 600 exceeds 300, so nh
								// becomes 300, nw 100, and left moves in by 50.
								if (whratio != GenericConsts.PAGE_W_OVER_H)
								{
									int nw = dst.width();
									int nh = (int)((float)nw / whratio);
									
									// Si la nouvelle taille est trop grande, on change l'autre aussi
									if (nh > dst.height())
									{
										nh = dst.height();
										nw = (int)(nh * whratio);
									}
									
									dst.top = dst.bottom - nh;
									dst.left += (this.pageWidth - nw) >> 1;
									dst.right = dst.left + nw;
								}
								
								paint.setFilterBitmap(GenericConsts.FILTER_BITMAP_LIBRARY);
								
								// The page backdrop is drawn to the fitted rectangle before the
								// cover, so it sits underneath it.
								if (this.backPageDrawer != null)
								{
									this.backPageDrawer.draw(canvas, this.landscape, this.getWidth(), this.getHeight(), dst);
								}
								
								Matrix m = new Matrix();
								// Scaling then translating maps the bitmap's own pixels onto dst.
								// The same matrix serves as the shader's local matrix or as
								// drawBitmap's transform.
								m.setScale((float)dst.width()/bitmap.width, (float)dst.height()/bitmap.height);
								m.postTranslate(dst.left, dst.top);
								if (this.hardwareAcc) {
									Shader shader = new BitmapShader(bitmap.bmp, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
									shader.setLocalMatrix(m);
									paint.setShader(shader);
									canvas.drawRect(dst, paint);
								} else {
									canvas.drawBitmap(bitmap.bmp, m, paint);
								}
								bitmap.lock = false;
								
								// Tab and date are drawn after the cover so they overlap it; the
								// date goes above dst's top edge.
								this.drawLanguette(canvas, dst, original);
								this.drawDate(canvas, dst, current);
							}
						}
						catch (FileNotFoundException e)
						{
							Log.e("MOZZO", "FileNotFoundException caught while drawing library contents", e);
						}
					}
					
					// currentY advances only after the right column has been handled, so each row
					// is shared by two issues.
					if (bOdd)
					{
						currentY += this.pageHeight + this.interPageV;
					}
					bOdd = !bOdd;
				}
				
				// Suppression de la limite d'affichage des pages
				canvas.clipRect(new Rect(0, 0, this.getWidth(), this.getHeight()));
			}
			// [PORTRAIT MODE]
			else
			{
				int pageContainerHeight = (int)(this.getHeight() * GenericConsts.PORTRAIT_RATIO_LIBRARY_PAGE_CONTAINER_HEIGHT);
				
				// Portrait pages form one row in which each issue takes pageWidth + interPage, so
				// the first shown issue starts at x = shift. For example, currentIssue 2, a step
				// of 325 and shift -40 give currentX = -690.
				int currentX = -this.currentIssue * (this.pageWidth + this.interPage) + this.shift;
				// Centres the row vertically inside the page container, which fills the bottom of
				// the view below the header strip.
				int currentY = this.getHeight() - pageContainerHeight + ((pageContainerHeight - this.pageHeight) >> 1);
				MozzoIssue current = null;
				while (it.hasNext())
				{
					current = it.next();
					
					// Slots lying entirely left or right of the view are skipped.
					if (!(currentX >= this.getWidth() || currentX + this.interPage + this.pageWidth < 0))
					{
						try
						{
							MozzoBitmap bitmap = MozzoBitmapManager.instance.getFromHD(current.contentId+".png");
							if (bitmap != null)
							{
								// Each slot's page begins one interPage after currentX, so the gap
								// comes first.
								Rect dst = new Rect(currentX + this.interPage, currentY, currentX + this.interPage + this.pageWidth, currentY + this.pageHeight);
								Rect original = new Rect(dst);
								
								Paint paint = new Paint();
								
								float whratio = (float)bitmap.width / (float)bitmap.height;
								if (whratio != GenericConsts.PAGE_W_OVER_H)
								{
									int nw = dst.width();
									int nh = (int)((float)nw / whratio);
									
									// Si la nouvelle taille est trop grande, on change l'autre aussi
									if (nh > dst.height())
									{
										nh = dst.height();
										nw = (int)(nh * whratio);
									}
									
									dst.top = dst.bottom - nh;
									dst.left += (this.pageWidth - nw) >> 1;
									dst.right = dst.left + nw;
								}
								
								if (this.backPageDrawer != null)
								{
									this.backPageDrawer.draw(canvas, this.landscape, this.getWidth(), this.getHeight(), dst);
								}
								
								Matrix m = new Matrix();
								m.setScale((float)dst.width()/bitmap.width, (float)dst.height()/bitmap.height);
								m.postTranslate(dst.left, dst.top);
								if (this.hardwareAcc) {
									Shader shader = new BitmapShader(bitmap.bmp, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
									shader.setLocalMatrix(m);
									paint.setShader(shader);
									canvas.drawRect(dst, paint);
								} else {
									canvas.drawBitmap(bitmap.bmp, m, paint);
								}
								bitmap.lock = false;
								
								this.drawLanguette(canvas, dst, original);
								this.drawDate(canvas, dst, current);
							}
						}
						catch (FileNotFoundException e)
						{
							Log.e("MOZZO", "FileNotFoundException caught while drawing library contents", e);
						}
					}
					
					currentX += this.pageWidth + this.interPage;
				}
			}
		}
	}
	
	/**
	 * Ajout les dates sur les pages dans le ViewGroup
	 * 
	 * @param canvas Canvas where to draw the DATE
	 * @param dst Position to draw to
	 * @param issue Issue which content is drawn
	 * 
	 */
	private void drawDate(final Canvas canvas, final Rect dst, final MozzoIssue issue)
	{
		// Chooses the label: the description if it is non-empty, otherwise a date from
		// publicationDate, otherwise nothing is drawn.
		String sDate;
		
		// Description
		if (issue.description != null && issue.description.length() > 0)
		{
			sDate = issue.description;
		}
		// Date au format 0000-00-00
		else if (issue.publicationDate.length() == 10)
		{
			// Only a 10-character string is parsed, reading year, month and day at the fixed
			// offsets 0-4, 5-7 and 8-10; non-digit fields make parseInt throw
			// NumberFormatException.
			int year = Integer.parseInt(issue.publicationDate.substring(0, 4)),
			month =  Integer.parseInt(issue.publicationDate.substring(5, 7)),
			day =  Integer.parseInt(issue.publicationDate.substring(8, 10));
			// GregorianCalendar months start at 0, hence month - 1.
			java.util.GregorianCalendar calendar = new java.util.GregorianCalendar(year, month - 1, day);
			
			// Mensuel : 'Juin 2011'
			if (issue.periodicity.equals("Monthly"))
			{
				// The month name follows the default locale; only its first character is
				// upper-cased.
				sDate = android.text.format.DateFormat.format("MMMM yyyy", calendar).toString();
				sDate = String.format("%s%s", Character.toUpperCase(sDate.charAt(0)), sDate.substring(1));
			}
			// Hebdomadaire ou Quotidien : '19 Juin 2011'
			else if (issue.periodicity.equals("Weekly") || issue.periodicity.startsWith("Daily"))
			{
				sDate = android.text.format.DateFormat.format("dd MMMM yyyy", calendar).toString();
				// With the 'dd MMMM yyyy' pattern the month name starts at index 3, after two day
				// digits and a space, so that character is upper-cased.
				sDate = String.format("%s%s%s", sDate.substring(0, 3), Character.toUpperCase(sDate.charAt(3)), sDate.substring(4));
			}
			else
			{
				// Any other periodicity falls back to the monthly format.
				sDate = android.text.format.DateFormat.format("MMMM yyyy", calendar).toString();
				sDate = String.format("%s%s", Character.toUpperCase(sDate.charAt(0)), sDate.substring(1));
			}
		}
		// Sinon rien du tout
		else
		{
			return;
		}
		
		Paint paint = new Paint();
		paint.setColor(Color.WHITE);
		// Text size follows the view's measured height: 2% in landscape, 5% in portrait.
		if (this.landscape) paint.setTextSize(this.getMeasuredHeight() * 0.02f);
		else paint.setTextSize(this.getMeasuredHeight() * 0.05f);
		paint.setAntiAlias(true);
		// Labels of 18 or more characters are cut to their first 18 and given '...', so the drawn
		// text can reach 21 characters.
		if (sDate.length() >= 18) sDate = String.format("%s...", sDate.substring(0, 18));
		
		// The baseline sits 8 px above the page's top edge, starting at the page's left edge.
		canvas.drawText(sDate, dst.left, dst.top - 8, paint);
	}
	
	/**
	 * Dessin les languettes sur les pages dans le ViewGroup
	 * 
	 * @param canvas Canvas where to draw the Languette
	 * @param dst Position to draw to
	 * @param original Original bitmap position
	 * 
	 */
	private void drawLanguette(final Canvas canvas, final Rect dst, final Rect original)
	{
		// Draws the tab image at the page's bottom-right corner and the trash icon over it. Both
		// sizes are computed once per drawing pass from the first page and cached in fields.
		Paint paint;
		
		MozzoBitmap languette = MozzoBitmapManager.instance.getFromResources(GenericConsts.RES_DRAW_LANGUETTE);
		if (this.languetteWidth == -1)
		{
			// The tab is half the unfitted slot width, with its height kept in the image's ratio.
			// The 6 and 9 offsets are in the tab image's own pixels and are scaled to screen. For
			// example, a slot width of 200 and a 50-pixel-wide tab image give width 100, scale 2
			// and borders of 12 and 18.
			this.languetteWidth = (original.right - original.left) >> 1;
			this.languetteHeight = (int)(this.languetteWidth * ((float)languette.height / (float)languette.width));
			this.languetteXBorder = (int)((float)this.languetteWidth / (float)languette.width * 6);
			this.languetteYBorder = (int)((float)this.languetteWidth / (float)languette.width * 9);
		}
		// The tab's bottom-right corner lies past the page's corner by the two borders, so the tab
		// overhangs the fitted cover.
		Rect lgtt = new Rect(dst.right - this.languetteWidth + this.languetteXBorder, dst.bottom - this.languetteHeight + this.languetteYBorder, dst.right + this.languetteXBorder, dst.bottom + this.languetteYBorder);
		
		Matrix m = new Matrix();
		m.setScale((float)lgtt.width()/languette.width, (float)lgtt.height()/languette.height);
		m.postTranslate(lgtt.left, lgtt.top);
		paint = new Paint();
		paint.setFilterBitmap(GenericConsts.FILTER_BITMAP_LIBRARY);
		if (this.hardwareAcc) {
			Shader shader = new BitmapShader(languette.bmp, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
			shader.setLocalMatrix(m);
			paint.setShader(shader);
			canvas.drawRect(lgtt, paint);
		} else {
			canvas.drawBitmap(languette.bmp, m, paint);
		}
		languette.lock = false;
		
		MozzoBitmap trash = MozzoBitmapManager.instance.getFromResources(GenericConsts.RES_DRAW_POUBELLE);
		if (this.trashWidth == -1)
		{
			// The trash icon uses the tab's scale factor, so it keeps its size relative to the
			// tab. Its 24 and 30 source-pixel offsets are scaled the same way.
			this.trashWidth = (int)(trash.width * ((float)this.languetteWidth / (float)languette.width));
			this.trashHeight = (int)(this.trashWidth * ((float)trash.height / (float)trash.width));
			this.trashX = (int)(24 * ((float)this.trashWidth / (float)trash.width));
			this.trashY = (int)(30 * ((float)this.trashHeight / (float)trash.height));
		}
		// The trash icon's top-left corner is placed trashX and trashY back from the tab's
		// bottom-right corner.
		Rect dstTrash = new Rect(dst.right - this.trashX + this.languetteXBorder, dst.bottom - this.trashY + this.languetteYBorder, dst.right - this.trashX + this.languetteXBorder + this.trashWidth, dst.bottom - this.trashY + this.languetteYBorder + this.trashHeight);
		
		m = new Matrix();
		m.setScale((float)dstTrash.width()/trash.width, (float)dstTrash.height()/trash.height);
		m.postTranslate(dstTrash.left, dstTrash.top);
		paint = new Paint();
		paint.setFilterBitmap(GenericConsts.FILTER_BITMAP_LIBRARY);
		if (this.hardwareAcc) {
			Shader shader = new BitmapShader(trash.bmp, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
			shader.setLocalMatrix(m);
			paint.setShader(shader);
			canvas.drawRect(dstTrash, paint);
		} else {
			canvas.drawBitmap(trash.bmp, m, paint);
		}
		trash.lock = false;
	}
	
	/**
	 * Détermine la taille des pages dessinées
	 */
	private void determinePageSize()
	{
		// [PORTRAIT MODE]
		if (!this.landscape)
		{
			// Portrait page height is a fixed fraction of the view height. The rest is recomputed
			// only when that height changes, so repeated draws at one size do no work.
			int pageHeight = (int)(this.getHeight() * GenericConsts.PORTRAIT_RATIO_LIBRARY_PAGE_HEIGHT);
			
			if (this.pageHeight != pageHeight)
			{
				this.pageHeight = pageHeight;
				this.pageWidth = (int)(pageHeight * GenericConsts.PAGE_W_OVER_H);
				
				// Fits as many pages as the width allows, then shares the leftover space among
				// pagePerScreen+1 gaps, dropping one page if the gap is too small. For example,
				// width 1000 and pageWidth 300 give 3 pages with a gap of (1000-900)/4 = 25; below
				// the minimum this becomes 2 pages and (1000-600)/3 = 133.
				this.pagePerScreen = this.getWidth() / this.pageWidth;
				this.interPage = (this.getWidth() - this.pagePerScreen * this.pageWidth) / (this.pagePerScreen + 1);
				if (this.interPage < GenericConsts.PORTRAIT_LIBRARY_MIN_INTERPAGE)
				{
					this.pagePerScreen--;
					this.interPage = (this.getWidth() - this.pagePerScreen * this.pageWidth) / (this.pagePerScreen + 1);
				}
			}
		}
		// [LANDSCAPE MODE]
		else
		{
			// Landscape recomputes on every call. The width is split into three margins and two
			// columns, and page height follows from the standard page ratio.
			this.interPage = (int)(this.getWidth() * GenericConsts.LANDSCAPE_RATIO_LIBRARY_INTERPAGE_H);
			pageWidth = (this.getWidth() - this.interPage * 3) >> 1;
			this.pageHeight = (int)(pageWidth / GenericConsts.PAGE_W_OVER_H);
			
			// Counts the rows that fit below the header and title, spreading the leftover height
			// over pagePerScreen+1 gaps. A gap under the minimum drops one row and recomputes, as
			// in portrait.
			this.pagePerScreen = (this.getHeight() - this.headerHeight - this.titleHeight) / this.pageHeight;
			this.interPageV = (this.getHeight() - this.titleHeight - (this.headerHeight >> 1) - this.pagePerScreen * this.pageHeight) / (this.pagePerScreen + 1);
			if (this.interPageV < GenericConsts.LANDSCAPE_LIBRARY_MIN_INTERPAGE)
			{
				this.pagePerScreen--;
				this.interPageV = (this.getHeight() - this.titleHeight - (this.headerHeight >> 1) - this.pagePerScreen * this.pageHeight) / (this.pagePerScreen + 1);
			}
		}
	}
	
	/**
	 *	Détermine si les coordonnées données sont sur la zone des pages
	 *	@param x
	 *	@param y
	 *	@return true si (x, y) se trouve sur la zone des pages, false sinon
	 */
	public boolean isOver(final float x, final float y)
	{
		// Until page sizes are known, no point counts as over the pages.
		if (this.pageHeight <= 0)
		{
			return false;
		}
		
		// [LANDSCAPE MODE]
		if (this.landscape)
		{
			int[] coord = new int[2];
			this.getLocationOnScreen(coord);
			// x and y are screen coordinates. The landscape area is everything below the title,
			// horizontally between the left edge of the first column and the right edge of the
			// second.
			if (y > coord[1] + this.titleHeight && x >= coord[0] + this.interPage && x <= coord[0] + this.interPage * 2 + (this.pageWidth * 2))
			{
				return true;
			}
			return false;
		}
		// [PORTRAIT MODE]
		else
		{
			int[] coord = new int[2];
			int pageContainerHeight = (int)(this.getHeight() * GenericConsts.PORTRAIT_RATIO_LIBRARY_PAGE_CONTAINER_HEIGHT);
			int currentY = this.getHeight() - pageContainerHeight + ((pageContainerHeight - this.pageHeight) >> 1);
			this.getLocationOnScreen(coord);
			
			// The portrait area spans the full width and is limited vertically to the page row's
			// band as drawn by drawContents.
			if (y >= coord[1] + currentY && y <= coord[1] + currentY + this.pageHeight)
			{
				return true;
			}
			return false;
		}
	}
	
	/**
	 * Coup de pression sur l'écran
	 * 
	 * @param direction Direction du doigt though the screen.
	 * @param velX Velocity along the X axis.
	 * @param velY Velocity along the Y axis.
	 */
	public void onSwipe(final int direction, final float velX, final float velY)
	{
		// Cancels any running animation before the fling starts.
		this.clearAnimation();
		this.animating = false;
		
		// Only the velocity along the scroll axis counts: Y in landscape, X in portrait. The
		// duration is half its magnitude in milliseconds, so a velocity of 2000 gives 1000 ms.
		SimpleInterpolator anim = new SimpleInterpolator(this, this.landscape ? velY : velX, 0);
		anim.setDuration((int)Math.abs((this.landscape ? velY : velX) * 0.5f));
		anim.setAnimationListener(this);
		// Type 2 marks a fling: valueInterpolated adds to shift instead of setting it, and
		// onAnimationEnd snaps to an issue.
		this.animationType = 2;
		this.startAnimation(anim);
	}
	
	/**
	 * Animation ended.
	 * 
	 * @param animation Finished animation
	 */
	@Override
	public void onAnimationEnd(final Animation animation)
	{
		// The end of a fling snaps to the nearest issue, which starts the unshift animation. The
		// end of an unshift (type 1) only clears animating.
		if (this.animating && this.animationType == 2)
		{
			this.stopScrolling();
		}
		else
		{
			this.animating = false;
		}
	}
	/**
	 * Animation repeated
	 * 
	 * @param animation Running animation
	 */
	@Override
	public void onAnimationRepeat(final Animation animation) {}
	/**
	 * Animation started.
	 * 
	 * @param animation Animation started
	 */
	@Override
	public void onAnimationStart(final Animation animation)
	{
		this.animating = true;
	}
	
	/**
	 * Animation's value interpolated.
	 * 
	 * @param interpolation Changing interpolation
	 */
	@Override
	public void valueInterpolated(final float interpolation)
	{
		// Type 1 (unshift) writes the interpolated value straight into shift. Type 2 (fling)
		// treats it as a speed and adds 2% of it per callback, so a value of 1500 adds 30 px.
		if (this.animationType == 1)
		{
			this.shift = (int)interpolation;
		}
		else if (this.animationType == 2)
		{
			this.shift += (int)(interpolation * 0.02f);
		}
		// A fling that hits a boundary is stopped at once and snapped. During an unshift the
		// clipping still applies but does not stop the animation.
		if (this.clipShift() && this.animationType == 2)
		{
			this.stopScrolling();
		}
		// postInvalidate requests a redraw and, unlike invalidate, may be called from any thread.
		this.postInvalidate();
	}
	
	/**
	 * Border clipping.
	 */
	private boolean clipShift()
	{
		// Returns whether shift had to be pulled back into bounds. Bounds are measured on the
		// scroll position relative to the start of the list.
		boolean changed = false;
		
		// [LANDSCAPE MODE]
		if (this.landscape)
		{
			// currentY is the scroll offset from the first row. For example, 9 issues make
			// ((9-1)>>1)+1 = 5 rows; with pagePerScreen 2 and a row step of 320, maxY = 5*320 -
			// 2*320 + interPageV.
			int currentY = (this.currentIssue >> 1) * (this.pageHeight + this.interPageV) - this.shift, maxY = 0;
			synchronized (this.contentStore.LOCK_LIBRARY) {
				// size >> 1 counts full pairs. When that is below pagePerScreen, the list fits on
				// one screen and scrolling is limited to one gap either way.
				if (this.contentStore.libraryIssues.size() >> 1 >= this.pagePerScreen)
				{
					maxY = ((((this.contentStore.libraryIssues.size() - 1) >> 1) + 1) * (this.pageHeight + this.interPageV)) - this.pagePerScreen * (this.pageHeight + this.interPageV) + this.interPageV;
				}
				else
				{
					maxY = this.interPageV;
				}
			}
			
			// The lower bound is one gap before the start. shift moves by exactly the overshoot,
			// so the position lands on the bound.
			if (currentY < -this.interPageV)
			{
				this.shift -= -this.interPageV - currentY;
				changed = true;
			}
			else if (currentY > maxY)
			{
				this.shift += currentY - maxY;
				changed = true;
			}
		}
		// [PORTRAIT MODE]
		else
		{
			int currentX = this.currentIssue * (this.pageWidth + this.interPage) - this.shift, maxX = 0;
			synchronized (this.contentStore.LOCK_LIBRARY) {
				if (this.contentStore.libraryIssues.size() >= this.pagePerScreen)
				{
					// In portrait, the last pagePerScreen issues may be on screen, plus one gap.
					// For example, 10 issues, 3 per screen, a step of 325 and a gap of 25 give
					// maxX = 7*325 + 25 = 2300.
					maxX = (this.contentStore.libraryIssues.size() * (this.pageWidth + this.interPage)) - this.pagePerScreen * (this.pageWidth + this.interPage) + this.interPage;
				}
				else
				{
					maxX = this.interPage;
				}
			}
			if (currentX < -this.interPage)
			{
				this.shift -= -this.interPage - currentX;
				changed = true;
			}
			else if (currentX > maxX)
			{
				this.shift += currentX - maxX;
				changed = true;
			}
		}
		
		return changed;
	}

	/**
	 * Stops scrolling and hops into position.
	 */
	public void stopScrolling()
	{
		// [LANDSCAPE MODE]
		if (this.landscape)
		{
			// Converts the displaced position into a row, floored by integer division, then into
			// the index of that row's left issue, clamped to the list.
			int currentY = (this.currentIssue >> 1) * (this.interPageV + this.pageHeight) - this.shift;
			int intoXIssue = (currentY / (this.interPageV + this.pageHeight)) << 1;
			synchronized (this.contentStore.LOCK_LIBRARY) {
				if (intoXIssue >= this.contentStore.libraryIssues.size())
				{
					intoXIssue = this.contentStore.libraryIssues.size() - 1;
				}
				if (intoXIssue < 0)
				{
					intoXIssue = 0;
				}
			}
			
			// Rebases shift on the new currentIssue so nothing moves on screen. It becomes the
			// distance from the new row to the current position, which the unshift animation then
			// brings to 0.
			this.shift = (intoXIssue >> 1) * (this.pageHeight + this.interPageV) - ((this.currentIssue >> 1) * (this.pageHeight + this.interPageV) - this.shift);
			this.currentIssue = intoXIssue;
			this.scrolling = false;
			this.unshiftAnimation();
		}
		// [PORTRAIT MODE]
		else
		{
			int currentX = this.currentIssue * (this.interPage + this.pageWidth) - this.shift;
			// Portrait example: a step of 325, currentIssue 2 and shift -400 give currentX 1050
			// and issue 1050/325 = 3. shift then becomes 975 - 1050 = -75 and eases to 0. The
			// index is capped so the last screen stays full.
			int intoXIssue = currentX / (this.interPage + this.pageWidth);
			synchronized (this.contentStore.LOCK_LIBRARY) {
				if (intoXIssue > this.contentStore.libraryIssues.size() - this.pagePerScreen)
				{
					intoXIssue = this.contentStore.libraryIssues.size() - this.pagePerScreen;
				}
				if (intoXIssue < 0)
				{
					intoXIssue = 0;
				}
			}
			this.shift = intoXIssue * (this.pageWidth + this.interPage) - (this.currentIssue * (this.pageWidth + this.interPage) - this.shift);
			this.currentIssue = intoXIssue;
			this.scrolling = false;
			this.unshiftAnimation();
		}
	}
	
	/**
	 * Unshifting animation.
	 */
	private void unshiftAnimation()
	{
		// Animates shift from its current value to 0 over 500 ms as type 1, so valueInterpolated
		// writes each value straight into shift.
		SimpleInterpolator anim = new SimpleInterpolator(this, this.shift, 0);
		anim.setDuration(500);
		anim.setAnimationListener(this);
		this.animationType = 1;
		this.startAnimation(anim);
	}
	
	/**
	 * Scrolling.
	 * 
	 * @param x Distance scrolled along the X axis.
	 * @param y Distance scrolled along the Y axis.
	 */
	public void onScroll(final float x, final float y)
	{
		// Subtracts the drag distance from shift along the active axis, then clips it, so the
		// shelf stops at either end.
		this.scrolling = true;
		
		if (this.landscape)
		{
			this.shift = (int)(this.shift - y);
		}
		else
		{
			this.shift = (int)(this.shift - x);
		}
		
		this.clipShift();
		this.postInvalidate();
	}

	/**
	 * Single tap.
	 * 
	 * @param x position X of single tap.
	 * @param y position Y of single tap.
	 */
	public void onSingleTap(final float x, final float y)
	{
		// Taps are ignored while the shelf is displaced from a resting position.
		if (this.shift != 0)
		{
			return;
		}
		int[] coord = new int[2];
		// Tap coordinates are screen-based; subtracting the view's screen position turns them into
		// view-local points.
		this.getLocationOnScreen(coord);
		
		// [LANDSCAPE MODE]
		if (this.landscape)
		{
			boolean bOdd = false;
			
			// Rebuilds the same slot rectangles as drawContents to find the tapped cover. It tests
			// unfitted slots, so the empty part of a letterboxed slot still counts as that cover.
			int currentY = -(currentIssue >> 1) * (pageHeight + interPageV) + shift + this.titleHeight;
			MozzoIssue current = null;
			Iterator<MozzoIssue> it = contentStore.libraryIssues.iterator();
			while (it.hasNext())
			{
				current = it.next();
				
				if (!(currentY >= this.getHeight() || currentY + this.interPageV + this.pageHeight < 0))
				{
					Rect dst;
					if (!bOdd)
					{
						dst = new Rect(interPage, currentY + this.interPageV, this.interPage + this.pageWidth, currentY + this.pageHeight + this.interPageV);
					}
					else
					{
						dst = new Rect(this.interPage * 2 + this.pageWidth, currentY + this.interPageV, (this.interPage + this.pageWidth) * 2, currentY + this.pageHeight + this.interPageV);
					}
					// Inside a slot, the bottom-right area covered by the tab deletes the issue
					// and anywhere else opens it. The tab size comes from the last drawing pass.
					if (dst.contains((int)(x - coord[0]), (int)(y - coord[1])))
					{
						if (!bOdd)
						{
							// Languette sur page gauche
							if (x - coord[0] > this.interPage + this.pageWidth - this.languetteWidth + this.languetteXBorder && y - coord[1] > currentY + this.interPageV + this.pageHeight - this.languetteHeight + this.languetteYBorder)
							{
								this.controller.deleteIssue(current);
							}
							// Page gauche
							else
							{
								this.controller.readIssue(current);
							}
						}
						else
						{
							// Languette sur page droite
							if (x - coord[0] > (this.interPage + this.pageWidth) * 2 - this.languetteWidth + this.languetteXBorder && y - coord[1] > currentY + this.interPageV + this.pageHeight - this.languetteHeight + this.languetteYBorder)
							{
								this.controller.deleteIssue(current);
							}
							// Page droite
							else
							{
								this.controller.readIssue(current);
							}
						}
						
						return;
					}
				}
				
				if (bOdd)
				{
					currentY += this.pageHeight + this.interPageV;
				}
				bOdd = !bOdd;
			}
		}
		// [PORTRAIT MODE]
		else
		{
			// Portrait hit testing repeats the single-row layout of drawContents.
			int pageContainerHeight = (int)(this.getHeight() * GenericConsts.PORTRAIT_RATIO_LIBRARY_PAGE_CONTAINER_HEIGHT);
			
			int currentX = -this.currentIssue * (this.pageWidth + this.interPage) + this.shift;
			int currentY = this.getHeight() - pageContainerHeight + ((pageContainerHeight - this.pageHeight) >> 1);
			MozzoIssue current = null;
			Iterator<MozzoIssue> it = contentStore.libraryIssues.iterator();
			while (it.hasNext())
			{
				current = it.next();
				
				if (!(currentX >= this.getWidth() || currentX + this.interPage + this.pageWidth < 0))
				{
					Rect dst = new Rect(currentX + this.interPage, currentY, currentX + this.interPage + this.pageWidth, currentY + this.pageHeight);
					if (dst.contains((int)(x - coord[0]), (int)(y - coord[1])))
					{
						// Languette
						if (x - coord[0] > currentX + this.interPage + this.pageWidth - this.languetteWidth + this.languetteXBorder && y - coord[1] > currentY + this.pageHeight - this.languetteHeight + this.languetteYBorder)
						{
							this.controller.deleteIssue(current);
						}
						// Page
						else
						{
							this.controller.readIssue(current);
						}
						
						return;
					}
				}
				
				currentX += this.pageWidth + this.interPage;
			}
		}
	}
	
	/**
	 * Places only the free button. cellHeight is a fifteenth of the controller's smaller side and
	 * at least 24 px, so 480x800 gives 32.
	 */
	@Override
	protected void onLayout(final boolean changed, final int l, final int t, final int r, final int b)
	{
		int cellHeight = controller.getHeight() < controller.getWidth() ? controller.getHeight() : controller.getWidth();
		cellHeight /= 15;
		if (cellHeight < 24) {
			cellHeight = 24;
		}
		if (this.landscape) {
			freeButton.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(cellHeight, MeasureSpec.UNSPECIFIED));
			// In landscape the button is centred horizontally, with its bottom half a cell above
			// the view's bottom.
			freeButton.layout((this.getWidth() - freeButton.getMeasuredWidth()) >> 1, this.getHeight() - (cellHeight >> 1) - freeButton.getMeasuredHeight(), (this.getWidth() + freeButton.getMeasuredWidth()) >> 1, this.getHeight() - (cellHeight >> 1));
		} else {
			int libraryHeader = (int)(this.getHeight() - this.getHeight() * GenericConsts.PORTRAIT_RATIO_LIBRARY_PAGE_CONTAINER_HEIGHT);
			freeButton.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(cellHeight, MeasureSpec.UNSPECIFIED));
			// In portrait the button is right-aligned with half a cell of margin and centred
			// vertically in the header strip.
			freeButton.layout(this.getWidth() - freeButton.getMeasuredWidth() - (cellHeight >> 1), (libraryHeader - cellHeight) >> 1, this.getWidth() - (cellHeight >> 1), (libraryHeader + cellHeight) >> 1);
		}
	}
}
