/* Stand-in for the Amazon in-app purchasing SDK, which can't be had here. The SDK is available
 * (sandbox), the user id is userId, and a purchase request answers FAILED: it answers unpaid.
 * Only a test's own call to grantPurchase makes the next request for that sku succeed. */
package com.amazon.inapp.purchasing;

import android.os.Handler;
import android.os.Looper;

import java.util.HashSet;

public class PurchasingManager {

	public static String userId = "sandbox-user";

	private static BasePurchasingObserver observer;
	private static int requests = 0;
	private static final HashSet<String> granted = new HashSet<String>();
	private static final Handler handler = new Handler(Looper.getMainLooper());

	/** For tests only: the next purchase request for sku succeeds. */
	public static synchronized void grantPurchase(String sku) {
		granted.add(sku);
	}

	public static synchronized void registerObserver(final BasePurchasingObserver o) {
		observer = o;
		handler.post(new Runnable() {
			public void run() {
				o.onSdkAvailable(true);
			}
		});
	}

	public static synchronized String initiateGetUserIdRequest() {
		final String requestId = "user-" + (++requests);
		final BasePurchasingObserver o = observer;
		if (o != null)
			handler.post(new Runnable() {
				public void run() {
					o.onGetUserIdResponse(new GetUserIdResponse(requestId, userId));
				}
			});
		return requestId;
	}

	public static synchronized String initiatePurchaseRequest(String sku) {
		final String requestId = "purchase-" + (++requests);
		final boolean paid = granted.remove(sku);
		final PurchaseResponse response = paid
				? new PurchaseResponse(requestId, userId, PurchaseResponse.PurchaseRequestStatus.SUCCESSFUL,
						new Receipt(sku, Receipt.ItemType.ENTITLED, "token-" + requestId))
				: new PurchaseResponse(requestId, userId, PurchaseResponse.PurchaseRequestStatus.FAILED, null);
		final BasePurchasingObserver o = observer;
		if (o != null)
			handler.post(new Runnable() {
				public void run() {
					o.onPurchaseResponse(response);
				}
			});
		return requestId;
	}
}
