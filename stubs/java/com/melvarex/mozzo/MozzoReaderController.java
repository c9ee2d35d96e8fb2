/* Stand-in for the reader engine, a renderer that can't be had here. It opens <contentId>.mz from
 * the files folder (its first int is the page count), shows the current page as "page / count",
 * turns pages on a horizontal swipe, hosts the extra components (measures and lays them out, and
 * offers them each gesture first), offers page navigation as a list of the page numbers, and
 * shows dialog 1021 when the issue can't be opened. */
package com.melvarex.mozzo;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.melvarex.mozzo.IAC.MozzoExternalRuleListener;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class MozzoReaderController extends ViewGroup implements MozzoGestureListener {

	public MagView magView;
	public MozzoCmptOverController pageNav;
	public boolean isSlideClosed = true;
	public boolean doNotDestroy = false;

	private final ArrayList<MozzoCmptOverController> extraComponents = new ArrayList<MozzoCmptOverController>();

	public MozzoReaderController(Context context) {
		super(context);
	}

	public void init(String contentId, String domain, String name, String pubDate, MozzoExternalRuleListener ruleListener,
			boolean autostart, boolean slideMode, boolean scrollMode) {
		magView = new MagView(getContext());
		magView.gestureFilter = new MozzoGestureFilter((Activity) getContext(), this);
		addView(magView);
		try {
			magView.mzFile = new MzFile(contentId);
		} catch (IOException e) {
			post(new Runnable() {
				public void run() {
					((Activity) getContext()).showDialog(1021);
				}
			});
		}
	}

	public void addExtraComponent(MozzoCmptOverController component) {
		extraComponents.add(component);
		addView(component.getView());
		requestLayout();
	}

	public void removeExtraComponent(MozzoCmptOverController component) {
		extraComponents.remove(component);
		magView.activatedComponent.remove(component);
		removeView(component.getView());
		requestLayout();
	}

	public void pageNavigation() {
		if (pageNav == null && magView.mzFile != null) {
			pageNav = new PageNavigation(getContext());
			addExtraComponent(pageNav);
		}
	}

	public void closePageNav() {
		if (pageNav != null) {
			removeExtraComponent(pageNav);
			pageNav = null;
		}
	}

	public void destroy() {
		for (MozzoCmptOverController c : new ArrayList<MozzoCmptOverController>(extraComponents))
			c.destroy();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int w = MeasureSpec.getSize(widthMeasureSpec);
		int h = MeasureSpec.getSize(heightMeasureSpec);
		if (magView != null)
			magView.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
		for (MozzoCmptOverController c : new ArrayList<MozzoCmptOverController>(extraComponents))
			c.measure(this, w, h);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		if (magView != null)
			magView.layout(0, 0, r - l, b - t);
		for (MozzoCmptOverController c : new ArrayList<MozzoCmptOverController>(extraComponents))
			c.layout(this);
	}

	/** The components that take gestures first: the activated ones when events are routed to them, else all. */
	private List<MozzoCmptOverController> gestureTargets() {
		if (magView.routeEventsToActivated && !magView.activatedComponent.isEmpty())
			return new ArrayList<MozzoCmptOverController>(magView.activatedComponent);
		ArrayList<MozzoCmptOverController> targets = new ArrayList<MozzoCmptOverController>(extraComponents);
		java.util.Collections.reverse(targets);
		return targets;
	}

	public void onSwipe(int direction, float startX, float startY, float velocityX, float velocityY) {
		for (MozzoCmptOverController c : gestureTargets())
			if (c.onSwipe(direction, startX, startY, velocityX, velocityY))
				return;
		if (direction == SWIPE_LEFT)
			magView.goToPage(magView.currentPage + 1, true);
		else if (direction == SWIPE_RIGHT)
			magView.goToPage(magView.currentPage - 1, true);
	}

	public void onDoubleTap(float x, float y) {
		for (MozzoCmptOverController c : gestureTargets())
			if (c.onDoubleTap(x, y))
				return;
	}

	public void onScale(float x, float y, float scale) {
		for (MozzoCmptOverController c : gestureTargets())
			if (c.onScale(x, y, scale))
				return;
	}

	public void onScroll(float deltaX, float deltaY, float startX, float startY) {
		for (MozzoCmptOverController c : gestureTargets())
			if (c.onScroll(deltaX, deltaY, startX, startY))
				return;
	}

	public void onSingleTap(float x, float y) {
		for (MozzoCmptOverController c : gestureTargets())
			if (c.onSingleTap(x, y))
				return;
	}

	public void onTouchUp() {
	}

	public void onTouchDown(float x, float y) {
	}

	/** The opened issue file. */
	public static class MzFile {
		public final String contentId;
		public final int nbPages;

		MzFile(String contentId) throws IOException {
			this.contentId = contentId;
			File f = MozzoFileProxy.getFile(contentId + ".mz");
			DataInputStream in = new DataInputStream(new FileInputStream(f));
			try {
				nbPages = in.readInt();
			} finally {
				in.close();
			}
			if (nbPages <= 0)
				throw new IOException("No page in " + f);
		}

		public void resume() {
		}
	}

	/** The page on show. */
	public class MagView extends View {
		public int currentPage = 0;
		public MzFile mzFile;
		public MozzoGestureFilter gestureFilter;
		public boolean routeEventsToActivated = false;
		public final List<MozzoCmptOverController> activatedComponent = new ArrayList<MozzoCmptOverController>();
		public volatile boolean garbageEnd = false;
		private final Paint paint = new Paint();

		MagView(Context context) {
			super(context);
			paint.setAntiAlias(true);
		}

		public void goToPage(int page, boolean animated) {
			if (mzFile == null || page < 0 || page >= mzFile.nbPages)
				return;
			currentPage = page;
			invalidate();
		}

		/** Closes the activated components, page navigation among them. */
		public void closeAllActivated(boolean animated, boolean keepRouting) {
			for (MozzoCmptOverController c : new ArrayList<MozzoCmptOverController>(activatedComponent)) {
				if (c == pageNav)
					closePageNav();
				activatedComponent.remove(c);
			}
			routeEventsToActivated = keepRouting;
		}

		public void autostartComponent(boolean start) {
		}

		@Override
		protected void onDraw(Canvas canvas) {
			canvas.drawColor(Color.WHITE);
			if (mzFile == null)
				return;
			paint.setColor(Color.BLACK);
			paint.setTextSize(Math.max(24, getHeight() / 12f));
			String text = (currentPage + 1) + " / " + mzFile.nbPages;
			canvas.drawText(text, (getWidth() - paint.measureText(text)) / 2, getHeight() / 2f, paint);
		}
	}

	/** Page navigation: the page numbers in a list; a tap goes to that page. */
	private class PageNavigation extends ListView implements MozzoCmptOverController {
		PageNavigation(Context context) {
			super(context);
			setBackgroundColor(0xEE222222);
			ArrayList<String> pages = new ArrayList<String>();
			for (int i = 1; i <= magView.mzFile.nbPages; i++)
				pages.add(String.valueOf(i));
			setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, pages));
			setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					magView.goToPage(position, false);
					closePageNav();
				}
			});
		}

		public void layout(MozzoReaderController mag) {
			layout(0, 0, mag.getWidth(), mag.getHeight());
		}

		public void measure(MozzoReaderController mag, int width, int height) {
			measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
		}

		public void destroy() {
		}

		public View getView() {
			return this;
		}

		public boolean onSingleTap(float x, float y) {
			return false;
		}

		public boolean onDoubleTap(float x, float y) {
			return true;
		}

		public boolean onScroll(float deltaX, float deltaY, float startX, float startY) {
			return false;
		}

		public boolean onScale(float x, float y, float factor) {
			return true;
		}

		public boolean onSwipe(int direction, float startX, float startY, float velocityX, float velocityY) {
			return true;
		}
	}
}
