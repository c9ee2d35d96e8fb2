/* Stand-in for the Smart AdServer SDK, whose ad server can't be had here: loadAd fails for a site
 * id that can't exist (0 or less); otherwise the ad loads and the interstitial closes at once
 * (state 2, hidden), as if the user had closed it. */
package com.smartadserver.android.library;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.smartadserver.android.library.model.SASAdElement;
import com.smartadserver.android.library.ui.SASAdView;

public class SASInterstitialView extends SASAdView {

	public SASInterstitialView(Context context) {
		super(context);
	}

	public void setLoaderView(View loaderView) {
	}

	public void loadAd(final int siteId, final String pageId, final int formatId, boolean master, String target, final AdResponseHandler handler) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				if (siteId <= 0) {
					handler.adLoadingFailed(new Exception("No ad for site " + siteId));
					return;
				}
				handler.adLoadingCompleted(new SASAdElement(siteId, pageId, formatId));
				fireStateChange(StateChangeEvent.VIEW_HIDDEN);
			}
		});
	}
}
