/*
 * Replaces the library screen of its LibraryController parent with a kiosk screen: a header on top
 * and a KiosqueLibrary below it, fed by one content store per selected kiosk. The constructor
 * parses the kiosk JSON into a description-to-app-id map. When there is exactly one kiosk or a
 * default, it selects that kiosk at once through setKiosque, which points the file proxy at the
 * kiosk's directory and builds and initializes a new ContentStore. The store callbacks hand the
 * current store to the library. Gestures go to whichever popup is open, in a fixed priority, and
 * otherwise to the library when they fall on it.
 */
package com.melvarex.mozzo.generic;

import android.app.Dialog;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.melvarex.mozzo.MozzoConsts;
import com.melvarex.mozzo.MozzoFileProxy;
import com.melvarex.mozzo.data.MozzoIssue;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class KiosqueController extends LibraryController {

	//============================================================================================
	// Members
	//============================================================================================
	
	private KiosqueHeader kiosqueHeader = null;
	private KiosqueLibrary kiosqueLibrary = null;
	/**
	 * Maps each kiosk description, as shown in the picker, to its app id; a repeated description
	 * keeps only the last app id seen.
	 */
	private HashMap<String, String> kiosques = null;
	/**
	 * App id of the kiosk now shown; it is null until one is selected and lets setKiosque ignore
	 * reselection of the same kiosk.
	 */
	private String appId = null;
	private Context context;
	
	//============================================================================================
	// Constructors
	//============================================================================================
	
	public KiosqueController(Context context, String kiosqueJSON) {
		// The parent is built with an empty string and two false flags. Its own store, header and
		// library views are then detached and nulled, so only the kiosk views remain as the base
		// children.
		super(context, "", false, false);

		this.context = context;
	
		removeView(store);
		removeView(header);
		removeView(library);
		
		store = null;
		header = null;
		library = null;

		kiosques = new HashMap<String, String>();
		String kiosqueToLaunch = null;
		String descriptionToLaunch = null;
		// Parsing expects an "appid" array of objects carrying "appidSlave" and "description",
		// plus an optional non-empty "default" app id. Any failure is logged and ends parsing.
		// Entries read before the bad one stay in the map, and the views are still built.
		try {
			JSONObject jsonRoot = new JSONObject(kiosqueJSON);

			JSONArray appIds = jsonRoot.getJSONArray("appid");
			if (jsonRoot.has("default")) {
				if (jsonRoot.getString("default").length() > 0) {
					kiosqueToLaunch = jsonRoot.getString("default");
				}
			}
			for (int i = 0; i < appIds.length(); i++) {
				JSONObject currentAppId = appIds.getJSONObject(i);
				String appId = currentAppId.getString("appidSlave");
				String description = currentAppId.getString("description");
				
				// descriptionToLaunch is set only when the default id actually appears in the
				// array; otherwise it stays null.
				if (kiosqueToLaunch != null) {
					if (appId.equals(kiosqueToLaunch)) {
						descriptionToLaunch = description;
					}
				}
				this.kiosques.put(description, appId);
			}
		}
		catch(Exception e) {
			Log.e("MOZZO", "JSONException caught while initalizing kiosks", e);
		}
		
		// The header is added after the library, so it draws over the top of the library, which
		// starts inside the header's area.
		kiosqueLibrary = new KiosqueLibrary(context, this);
		addView(kiosqueLibrary);
		
		kiosqueHeader = new KiosqueHeader(context, this);
		addView(kiosqueHeader);
		
		// With exactly one kiosk, the picker button is hidden and that kiosk is selected at once,
		// ignoring any default. With zero or several kiosks, only a default is launched, and with
		// no default the screen waits for a choice from the list.
		if (kiosques.size() == 1) {
			kiosqueHeader.kiosquesButton.setVisibility(View.INVISIBLE);
			
			Iterator<String> j = kiosques.keySet().iterator();
			String desc = j.next();
			
			String appIdToLaunch = kiosques.get(desc);
			if (appIdToLaunch != null) {
				if (appIdToLaunch.length() > 0) {
					setKiosque(appIdToLaunch, desc);
				}
			}

		}
		else {
			if (kiosqueToLaunch != null) {
				setKiosque(kiosqueToLaunch, descriptionToLaunch);
			}
		}
	}
	
	//============================================================================================
	// Methods
	//============================================================================================
	
	@SuppressWarnings("deprecation")
	public void showKiosqueList() {
        // Builds a title-less dialog from the kiosk list layout. It lists every description in the
        // map's iteration order, which HashMap leaves undefined.
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View contentView = inflater.inflate(GenericConsts.KIOSQUE_LIST_LAYOUT, null, false);
		final Dialog pw = new Dialog(context);
		
				
		int width = getWidth();
		
		
		Button cancelBtn = (Button)contentView.findViewById(GenericConsts.KIOSQUES_CANCEL);
		ListView kiosqueList = (ListView)contentView.findViewById(GenericConsts.KIOSQUES_LIST);
		
		cancelBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pw.dismiss();
			}
		});
		
		String[] listeStrings = new String[kiosques.size()];
		Iterator<String> i = kiosques.keySet().iterator();
		int count = 0;
		while (i.hasNext()) {
			String currentDesc = i.next();
			listeStrings[count++] = currentDesc;
		}
		kiosqueList.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, listeStrings));
		kiosqueList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View sender,
	                int position, long id) {
				TextView tv = (TextView)sender.findViewById(android.R.id.text1);
				if (tv != null) {
					// The tapped row's text is looked up again in the map, so it must equal a
					// description exactly. The dialog closes after any tap that finds the text
					// view, whether or not a kiosk was selected.
					String appIdToLaunch = kiosques.get(tv.getText().toString());
					if (appIdToLaunch != null) {
						if (appIdToLaunch.length() > 0) {
							setKiosque(appIdToLaunch, tv.getText().toString());
						}
					}
										
					pw.dismiss();
				}
			}
		});
		
		pw.requestWindowFeature(Window.FEATURE_NO_TITLE);
		pw.setContentView(contentView);
		// The dialog takes 80% of this view's width and half its height; for a 1000 by 800 view
		// that is 1000 * 80 / 100 = 800 by 400.
		pw.getWindow().setLayout(width * 80 / 100, getHeight() / 2);
		pw.show();
	}
	
	public void setKiosque(String appId, String name) {
		// Reselecting the current app id does nothing and keeps the existing store.
		if ((this.appId != null) && (this.appId.equals(appId))) {
			return;
		}
		kiosqueHeader.kiosqueName = name;
		kiosqueHeader.postInvalidate();
		// For app id abc the directory becomes MOZZO_DIR followed by "/abc/". overloadedDir is
		// static, so it is shared across the process rather than held per controller.
		MozzoFileProxy.overloadedDir = MozzoConsts.MOZZO_DIR + "/" + appId + "/";
		this.appId = appId;
		// A fresh ContentStore replaces any previous one and is marked as started from the kiosk
		// before initialize is called with this controller and the context.
		contentStore = new ContentStore(this, appId, false);
		contentStore.setInitialisedFromKiosque(true);
		contentStore.initialize(this, context);
		postInvalidate();
	}
	//============================================================================================
	//============================================================================================
	//============================================================================================

	@Override
	protected void updateUIOnDownload() {
		// Only the download popup's panel and its two progress bars, plus the supplement view, are
		// redrawn. postInvalidate allows this to be called off the UI thread.
		if (downloadPopup != null) {
			downloadPopup.panel.postInvalidate();
			downloadPopup.progressBarGeneral.postInvalidate();
			downloadPopup.progressBarUnit.postInvalidate();
		}
		if (supplementView != null) {
			supplementView.postInvalidate();
		}
	}

	//============================================================================================
	// OnLayout
	//============================================================================================

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// Each open popup is laid out over the controller's full bounds on every pass.
		if (downloadPopup != null) {
			downloadPopup.layout(l, t, r, b);
		}
		if (deletePopup != null) {
			deletePopup.layout(l, t, r, b);
		}
		if (supplementView != null) {
			supplementView.layout(l, t, r, b);
		}
		if (infoPopup != null) {
			infoPopup.layout(l, t, r, b);
		}
		
		// Header and library are repositioned only when the bounds change, while the popups are
		// laid out on every pass.
		if (changed) {
			kiosqueHeader.layout(0, 0, r, kiosqueHeader.getMeasuredHeight());
			// the library starts under the upper three quarters of the header
			kiosqueLibrary.layout(0, (int)(kiosqueHeader.getMeasuredHeight() * 0.75), r, b);
		}
		
		postInvalidate();

		
	}
	
	//============================================================================================
	// OnMeasure
	//============================================================================================

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int w = MeasureSpec.getSize(widthMeasureSpec);
		int h = MeasureSpec.getSize(heightMeasureSpec);
				
		
		if (downloadPopup != null) {
			downloadPopup.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
		}
		if (deletePopup != null) {
			deletePopup.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
		}
		if (supplementView != null) {
			supplementView.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
		}
		if (infoPopup != null) {
			infoPopup.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
		}
		
		
		int headerH;
		
		
		// A FORCE_HEADER_HEIGHT other than -1 is used as is. Otherwise the header takes
		// RATIO_HEADER_HEIGHT of the height, clamped between MIN and MAX; with a ratio of 0.1, a
		// height of 800 gives 80, which is kept if it lies within the bounds.
		if (GenericConsts.FORCE_HEADER_HEIGHT != -1) {
			headerH = GenericConsts.FORCE_HEADER_HEIGHT;
		}
		else {
			headerH = (int)(h * GenericConsts.RATIO_HEADER_HEIGHT);	
			if (headerH > GenericConsts.MAX_HEADER_HEIGHT) {
				headerH = GenericConsts.MAX_HEADER_HEIGHT;
			}
			else if (headerH < GenericConsts.MIN_HEADER_HEIGHT) {
				headerH = GenericConsts.MIN_HEADER_HEIGHT;
			}
		}
		
		kiosqueHeader.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(headerH, MeasureSpec.EXACTLY));
		// The library's height is the total minus three quarters of the header, which matches
		// where onLayout places it: with h 800 and a 100 header it is 800 - 75 = 725 tall and
		// starts at y 75.
		kiosqueLibrary.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(h - (int)(headerH*0.75), MeasureSpec.EXACTLY));
	}

	@Override
	public void initializeStore() {
		
		// Both store callbacks reset the library to offset 0 and hand it the current store; only
		// this one also rebuilds the library's buttons through setButtons.
		kiosqueLibrary.offset = 0;
		kiosqueLibrary.contentStore = contentStore;
		kiosqueLibrary.kiosqueLoaded = true;
		kiosqueLibrary.setButtons();
		kiosqueLibrary.postInvalidate();
	}
	
	@Override
	public void contentStoreInitialized() {
		kiosqueLibrary.offset = 0;
		kiosqueLibrary.contentStore = contentStore;
		kiosqueLibrary.kiosqueLoaded = true;
		kiosqueLibrary.postInvalidate();			
	}

	@Override
	public void onSwipe(int direction, float fromX, float fromY,
			float velocityX, float velocityY) {
			// An open download or delete popup swallows the swipe. Otherwise the info popup takes
			// it first, then the supplement view, and the library takes it only when the swipe
			// started over it.
			if ((downloadPopup != null) || (deletePopup != null)) {
				return;
			}
			if (infoPopup != null) {
				infoPopup.onSwipe(direction, fromX, fromY, velocityX, velocityY);
			}
			else if (supplementView != null) {
				supplementView.onSwipe(direction, fromX, fromY, velocityX, velocityY);
			}
			else {
				if (kiosqueLibrary.isOver(fromX, fromY)) {
					kiosqueLibrary.onSwipe(direction, velocityX, velocityY);
				}
			}
	}

	@Override
	public void onScale(float fromX, float fromY, float scaleFactor) {
	}

	@Override
	public void onDoubleTap(float x, float y) {
		// Any open popup blocks double taps; on the library, a double tap only stops a running
		// scroll.
		if ((downloadPopup != null) || (deletePopup != null) || (supplementView != null) || (infoPopup != null)) {
			return;
		}
		
		if (kiosqueLibrary.isOver(x, y)) {
			if (kiosqueLibrary.scrolling) {
				kiosqueLibrary.stopScrolling();
			}
		}
	}

	@Override
	public synchronized void onTouchUp() {
		// Unlike the other handlers, touch-up goes to both the info popup and the supplement view
		// when both are open. A library scroll is stopped even while a popup shows. This method
		// and onTouchDown synchronize on the controller.
		if ((downloadPopup != null) || (deletePopup != null)) {
			return;
		}
		if (infoPopup != null) {
			infoPopup.onTouchUp();
		}
		if (supplementView != null) {
			supplementView.onTouchUp();
		}
		if (kiosqueLibrary.scrolling) {
			kiosqueLibrary.stopScrolling();
		}
	}

	@Override
	public void onScroll(float deltaX, float deltaY, float startX, float startY) {
        if ((downloadPopup != null) || (deletePopup != null)) {
                return;
        }
        
        if (infoPopup != null) {
                infoPopup.onScroll(deltaX, deltaY, startX, startY);
        }
        else if (supplementView != null) {
                supplementView.onScroll(deltaX, deltaY, startX, startY);
        }
        else {
                // The library is checked at the start point so a scroll that began on it keeps
                // working after the finger leaves.
                if (kiosqueLibrary.isOver(startX, startY)) {
                        kiosqueLibrary.onScroll(deltaX, deltaY);
                }
        }
	}

	@Override
	public synchronized void onTouchDown(float x, float y) {
		// Touching the library cancels its current view animation and clears its animating flag,
		// so motion in progress stops under the finger; any open popup blocks this.
		if ((downloadPopup != null) || (deletePopup != null) || (supplementView != null) || (infoPopup != null)) {
			return;
		}
		
		if (kiosqueLibrary.isOver(x, y)) {
			kiosqueLibrary.clearAnimation();
			kiosqueLibrary.setAnimation(null);
			kiosqueLibrary.animating = false;
		}	
	}

	@Override
	public void onSingleTap(float x, float y) {
		// A tap that lands while the library scrolls only stops the scroll; the tap reaches the
		// library only when the library is still.
		if ((downloadPopup != null) || (deletePopup != null)) {
			return;
		}
		if (infoPopup != null) {
			infoPopup.onSingleTap(x, y);
		}
		else if (supplementView != null) {
			supplementView.onSingleTap(x, y);
		}
		else {
			if (kiosqueLibrary.isOver(x, y)) {
				if (kiosqueLibrary.scrolling) {
					kiosqueLibrary.stopScrolling();
				}
				else {
					kiosqueLibrary.onSingleTap(x, y);
				}
			}
			
		}
	}

	@Override
	public void deleteIssue(MozzoIssue issue) {
		// Once added, the delete popup is measured and laid out to the full area, and while the
		// field is non-null it blocks every gesture handler above.
		deletePopup = new DeletePopup(getContext(), issue, this);
		addView(deletePopup);
	}
	
	
	
}
