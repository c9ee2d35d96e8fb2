package com.melvarex.mozzo.service.googlebilling;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.melvarex.mozzo.generic.GenericConsts;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * Process-wide singleton around IabHelper. It caches the owned inventory and forwards purchase
 * results to a weakly held callback.
 */
public class BillingManager {

	public static final String BILLING_TAG = "Google Billing";
	public IabHelper iabHelper;
	public Inventory inventoryOfPurchasedItems;
	public static final String IN_APP_LIST = "in_app_list";
	static final int RC_REQUEST = 10001; // request code for the purchase flow
	public static final String STATUS = "status";
	public static final String PACKAGE_NAME = "packageName";
	public static final String TOKEN = "token";
	/**
	 * Held weakly so the callback owner can be collected. Every use must check get() for null, and
	 * results that arrive after collection are dropped.
	 */
	private WeakReference<BillingManagerCallback> billingManagerCallbackWeakReference;
	private Context context;
	private static BillingManager billingManagerSingleInstance;

	public interface BillingManagerCallback {
		void transactionFinishedWithFailure();

		void inAppFinishedWithSuccess(Purchase purchase);
	}

	private BillingManager(Context context) {
		this.context = context;
		String base64EncodedPublicKey = GenericConsts.GOOGLE_APP_KEY;

		// Create the helper, passing it our context and the public key to verify signatures with
		Log.d(BILLING_TAG, "Creating IAB helper.");
		iabHelper = new IabHelper(context, base64EncodedPublicKey);

		// enable debug logging (for a production application, you should set this to false).
		iabHelper.enableDebugLogging(true);

		// Setup starts in the constructor. Until the inventory query succeeds,
		// inventoryOfPurchasedItems is null and every ownership check returns false.
		setUpBillingManager();
	}

	public void setBillingManagerCallback(BillingManagerCallback billingManagerCallback) {
		billingManagerCallbackWeakReference = new WeakReference<BillingManagerCallback>(billingManagerCallback);
	}
	public static BillingManager getSingletonInstance(Context context) {
		// A helper disposed when an activity closed is set up anew for the activity that asks now
		if (billingManagerSingleInstance == null || billingManagerSingleInstance.iabHelper == null) {
			billingManagerSingleInstance = new BillingManager(context);
		}
		// The context is replaced even when the instance is reused, because buyIssue casts it to
		// Activity to launch the purchase flow from the current screen.
		billingManagerSingleInstance.context = context;
		return billingManagerSingleInstance;
	}

	private void setUpBillingManager() {
		// Create and start the IAB setup process.
		Log.d(BILLING_TAG, "Starting setup.");

		iabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			public void onIabSetupFinished(IabResult result) {
				Log.d(BILLING_TAG, "Setup finished.");

				if (!result.isSuccess()) {
					// Oh noes, there was a problem.
					Log.e(BILLING_TAG, "Problem setting up in-app billing: " + result);
					// After a failed setup no inventory is queried, so ownership checks keep
					// returning false.
					return;
				}

				// Have we been disposed of in the meantime? If so, quit.
				if (iabHelper == null) return;

				// IAB is fully set up. Now, let's get an inventory of stuff we own.
				Log.d(BILLING_TAG, "Setup successful. Querying inventory.");

				iabHelper.queryInventoryAsync(mGotInventoryListener);
			}
		});
	}

	// Listener that's called when we finish querying the items and owned purchases
	IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		public void onQueryInventoryFinished(IabResult result, Inventory inventory) {

			// Have we been disposed of in the meantime? If so, quit.
			if (iabHelper == null) return;

			Log.d(BILLING_TAG, "Query inventory finished.");

			// Is it a failure?
			if (result.isFailure()) {
				Log.e(BILLING_TAG, "Failed to query inventory: " + result);
				return;
			}

			Log.d(BILLING_TAG, "Query inventory was successful.");

			// A null inventory is replaced by an empty one, so later lookups see "owns nothing"
			// instead of a null.
			if(inventory != null) {
				inventoryOfPurchasedItems = inventory;
			} else {
				inventoryOfPurchasedItems = new Inventory();
			}

			for (String owned : inventoryOfPurchasedItems.getAllOwnedSkus()) {
				Log.e("Purchase Owned", owned);
			}
		}
	};

	/**
	 * Returns false while the inventory is unknown. TextUtils.equals is null-safe, so a null SKU
	 * only matches a null entry.
	 */
	public boolean doUserOwnThisIssue(String issueSKU) {

		if (inventoryOfPurchasedItems == null) {
			return false;
		}

		List<String> endUserOwnedProducts = inventoryOfPurchasedItems.getAllOwnedSkus();

		for (String owned : endUserOwnedProducts) {

			if (TextUtils.equals(owned, issueSKU)) {
				return true;
			}

		}

		return false;
	}

	public void buyIssue(String SkuIssue) {

		if (iabHelper != null) {
			// Clears the helper's in-progress flag so an unfinished earlier async operation does
			// not block this launch.
			iabHelper.flagEndAsync();
		}
		String payload = "";
		// If setup has not finished or the helper was disposed, the caller is told about the
		// failure at once instead of launching the flow.
		if (iabHelper != null && iabHelper.mSetupDone) {
			iabHelper.launchPurchaseFlow((Activity) context, SkuIssue, RC_REQUEST,
					mPurchaseFinishedListener, payload);
		} else {
			if (billingManagerCallbackWeakReference.get() != null) {
				billingManagerCallbackWeakReference.get().transactionFinishedWithFailure();
			}
		}
	}

	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
			Log.e(BILLING_TAG, "Purchase finished Listener: " + result + ", purchase: " + purchase);

			if (billingManagerCallbackWeakReference.get() == null) return;

			// A helper disposed while the flow was open is reported as a failure.
			if (iabHelper == null) {
				billingManagerCallbackWeakReference.get().transactionFinishedWithFailure();
				return;
			}

			// 7: item already owned
			if (result.getResponse() == 7) {
				//Notify user success screen instead of failure even when purchase was already done
				billingManagerCallbackWeakReference.get().inAppFinishedWithSuccess(purchase);
			}

			// Response 7 also counts as a failure. After the success call above, the callback
			// therefore also receives transactionFinishedWithFailure.
			if (result.isFailure()) {
				Log.e(BILLING_TAG, "Error purchasing: " + result);
				billingManagerCallbackWeakReference.get().transactionFinishedWithFailure();
				// Only default exists, so every failure code is treated the same way.
				switch (result.getResponse()) {
					/*
						Here are the different response code of in-app purchase.
						BILLING_RESPONSE_RESULT_OK(0) 		                //Success
						BILLING_RESPONSE_RESULT_USER_CANCELED(1) 	        //User pressed back or canceled a dialog
						BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE(3) 		//Billing API version is not supported for the type requested
						BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE(4) 		//Requested product is not available for purchase
						BILLING_RESPONSE_RESULT_DEVELOPER_ERROR(5) 	        //Invalid arguments provided to the API. This error can also indicate that the application was not correctly signed or properly set up for in-app billing in Google Play, or does not have the necessary permissions in its manifest
						BILLING_RESPONSE_RESULT_ERROR(6) 		            //Fatal error during the API action
						BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED(7) 		//Failure to purchase since item is already owned
						BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED(8) 		    //Failure to consume since item is not owned
					*/
					default:
						break;
				}
				// Returning here keeps a failure from being followed by the success call below.
				return;
			}

			Log.d(BILLING_TAG, "Purchase successful.");
			Log.d(BILLING_TAG, "Purchase finished: " + result + ", purchase: " + purchase);
			billingManagerCallbackWeakReference.get().inAppFinishedWithSuccess(purchase);
		}
	};

	// Called when consumption is complete
	IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
		public void onConsumeFinished(Purchase purchase, IabResult result) {
			Log.d(BILLING_TAG, "Consumption finished. Purchase: " + purchase + ", result: " + result);
			// Cannot create call back If In App Is not present
			if (iabHelper == null || billingManagerCallbackWeakReference.get() == null) return;
			if (result.isSuccess()) {

				// Consumption is successful. Provision purchased content
				Log.d(BILLING_TAG, "Consumption successful. Provisioning.");
			}
			Log.d(BILLING_TAG, "End consumption flow.");
		}
	};

	/**
	 * Setting the field to null makes pending listeners stop, and getSingletonInstance builds a
	 * new manager on its next call.
	 */
	public void disposeBillingHelper() {
		Log.d(BILLING_TAG, "Destroying helper.");
		if (iabHelper != null) {
			iabHelper.dispose();
			iabHelper = null;
		}
	}
}
