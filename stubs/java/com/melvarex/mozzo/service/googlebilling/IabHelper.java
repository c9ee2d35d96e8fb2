/* Stand-in for Google Play in-app billing, which can't be had here. Setup succeeds, the user owns
 * nothing, and a purchase flow ends as cancelled by the user (response 1): it answers unpaid.
 * Only a test's own call to grantPurchase makes the next flow for that sku succeed. */
package com.melvarex.mozzo.service.googlebilling;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;

public class IabHelper {

	public interface OnIabSetupFinishedListener {
		public void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		public void onQueryInventoryFinished(IabResult result, Inventory inventory);
	}

	public interface OnIabPurchaseFinishedListener {
		public void onIabPurchaseFinished(IabResult result, Purchase purchase);
	}

	public interface OnConsumeFinishedListener {
		public void onConsumeFinished(Purchase purchase, IabResult result);
	}

	private static final HashMap<String, Purchase> granted = new HashMap<String, Purchase>();

	public boolean mSetupDone = false;
	private final Handler handler = new Handler(Looper.getMainLooper());

	public IabHelper(Context context, String base64PublicKey) {
	}

	/** For tests only: the next purchase flow for purchase's sku succeeds with it. */
	public static void grantPurchase(Purchase purchase) {
		synchronized (granted) {
			granted.put(purchase.getSku(), purchase);
		}
	}

	public void enableDebugLogging(boolean enable) {
	}

	public void startSetup(final OnIabSetupFinishedListener listener) {
		mSetupDone = true;
		handler.post(new Runnable() {
			public void run() {
				listener.onIabSetupFinished(new IabResult(0, "Setup successful"));
			}
		});
	}

	public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
		handler.post(new Runnable() {
			public void run() {
				listener.onQueryInventoryFinished(new IabResult(0, "Inventory refreshed"), new Inventory());
			}
		});
	}

	public void flagEndAsync() {
	}

	public void launchPurchaseFlow(Activity activity, String sku, int requestCode, final OnIabPurchaseFinishedListener listener, String payload) {
		final Purchase purchase;
		synchronized (granted) {
			purchase = granted.remove(sku);
		}
		handler.post(new Runnable() {
			public void run() {
				if (purchase != null)
					listener.onIabPurchaseFinished(new IabResult(0, "Purchase successful"), purchase);
				else
					listener.onIabPurchaseFinished(new IabResult(1, "User canceled"), null);
			}
		});
	}

	/** No flow here starts an activity, so no result is this helper's to handle. */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}

	public void dispose() {
		mSetupDone = false;
	}
}
