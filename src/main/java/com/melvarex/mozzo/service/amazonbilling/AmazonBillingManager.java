/*
 * Receives Amazon in-app purchasing callbacks for one AmazonBillingService and turns successful
 * purchases into server-side validation. When the SDK reports it is available, a user id request
 * is sent, and the answer is stored in a shared constant. Each purchase response goes to a
 * background task. For a successful purchase, that task calls purchaseResponse. When the service
 * has a library controller, purchaseResponse starts a second task that sends device ids, the
 * current issue's ids and the receipt token to the content store. An HTTP 200 reply marks the
 * service's current issue as owned and no longer in payment.
 */
package com.melvarex.mozzo.service.amazonbilling;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.amazon.inapp.purchasing.BasePurchasingObserver;
import com.amazon.inapp.purchasing.GetUserIdResponse;
import com.amazon.inapp.purchasing.ItemDataResponse;
import com.amazon.inapp.purchasing.PurchaseResponse;
import com.amazon.inapp.purchasing.PurchaseUpdatesResponse;
import com.amazon.inapp.purchasing.PurchasingManager;
import com.amazon.inapp.purchasing.Receipt;
import com.flurry.android.FlurryAgent;
import com.melvarex.mozzo.generic.GenericConsts;
import com.melvarex.mozzo.utils.MozzoUID;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class AmazonBillingManager extends BasePurchasingObserver{

	private static final String TAG = "Amazon-IAP";
	private AmazonBillingService amazonBillingService;

	private Context context;

	public AmazonBillingManager(AmazonBillingService amazonBillingService){
		super( amazonBillingService.getContext() );
		this.amazonBillingService 	= 	amazonBillingService;
		this.context				=	amazonBillingService.getContext();
	}

	@Override
	public void onSdkAvailable(boolean isSandboxMode) {
		Log.v(TAG, "onSdkAvailable recieved: Response -" + isSandboxMode);
		// The answer arrives asynchronously in onGetUserIdResponse.
		PurchasingManager.initiateGetUserIdRequest();
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onGetUserIdResponse(GetUserIdResponse getUserIdResponse) {
		Log.v(TAG, "onGetUserIdResponse recieved: Response -" + getUserIdResponse);
		Log.v(TAG, "RequestId:" + getUserIdResponse.getRequestId());
		Log.v(TAG, "IdRequestStatus:" + getUserIdResponse.getUserIdRequestStatus());

		// Overwritten on every response, whatever the logged status is.
		GenericConsts.AMAZON_CURRENT_USER = getUserIdResponse.getUserId();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onPurchaseResponse(PurchaseResponse purchaseResponse) {

		Log.v(TAG, "onPurchaseResponse recieved"); 
		Log.v(TAG, "PurchaseRequestStatus:" + purchaseResponse.getPurchaseRequestStatus());
		// AsyncTask runs doInBackground on a worker thread and onPostExecute on the UI thread, so
		// receipt handling leaves the callback thread.
		new PurchaseAsyncTask().execute(purchaseResponse);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onItemDataResponse(ItemDataResponse itemDataResponse) {
		super.onItemDataResponse(itemDataResponse);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onPurchaseUpdatesResponse(
			PurchaseUpdatesResponse purchaseUpdatesResponse) {
		super.onPurchaseUpdatesResponse(purchaseUpdatesResponse);
	}

	private void printReceipt(Receipt receipt) {
		Log.v(TAG, String.format("Receipt: ItemType: %s Sku: %s SubscriptionPeriod: %s", 
				receipt.getItemType(), receipt.getSku(), receipt.getSubscriptionPeriod()));
	}

	/**
	 * Returns true and does nothing when the service has no library controller. Otherwise it
	 * starts server validation, sends a Flurry event with the issue's name and date, and returns
	 * false. The service's issue must be set on this path, or dereferencing it throws.
	 */
	public boolean purchaseResponse(PurchaseResponse purchaseResponse) {
		if (amazonBillingService.getLibraryController() == null) {
			return true;
		}else{
			// Ownership is set only in this task's onPostExecute, after the server answers.
			LogPurshaseInServer task = new LogPurshaseInServer();
			task.execute(purchaseResponse);

			HashMap<String, String> infos = new HashMap<String, String>();
			infos.put("contentName", 	((amazonBillingService.getMozzoIssue()).name));
			infos.put("contentDate", 	((amazonBillingService.getMozzoIssue()).publicationDate));
			FlurryAgent.onEvent("purchaseContent", 	infos );
			return false; 
		}
	}

//////////////////////////////////////
//				ASYNC TASKS			//
//////////////////////////////////////


class LogPurshaseInServer extends AsyncTask<PurchaseResponse, Void, Boolean> {

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}

	@Override
	protected Boolean doInBackground(PurchaseResponse... params) {
		try{
			HttpClient 	httpclient 	= 	new DefaultHttpClient();
			HttpGet 	httpget 	= 	new HttpGet();

			// Indices 0 to 4 pick the five device identifiers sent under the names beside them.
			// Values are concatenated without encoding. Newlines are stripped from the token
			// because new URI rejects them, which would raise URISyntaxException and give false.
			String urlString = GenericConsts.FCCONTENTSTORE
					+"validateAmazon.php?"
					+"androidid="		+			MozzoUID.get(context, 0)
					+"&telephonyid="	+			MozzoUID.get(context, 1)
					+"&wifimac="		+			MozzoUID.get(context, 2)
					+"&hiddenserial="	+			MozzoUID.get(context, 3)
					+"&serial="			+			MozzoUID.get(context, 4)


					+"&productid="			+		amazonBillingService.getMozzoIssue().productId
					+"&contentid="			+		amazonBillingService.getMozzoIssue().contentId
					+"&token="				+		params[0].getReceipt().getPurchaseToken().replaceAll("\n", "")
					+"&userid="				+		params[0].getUserId()
					+"&itemType="			+		params[0].getReceipt().getItemType().toString()
					+"&appid="				+		GenericConsts.APP_ID
					;



			httpget.setURI(new URI(urlString));
			HttpResponse response = httpclient.execute(httpget);	

			// Only status 200 counts as validated; any other status, or any caught exception,
			// returns false and leaves the issue unchanged.
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK ) {
				return true; 
			}else{
				return false;
			}
		}catch (URISyntaxException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return false;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		super.onPostExecute(result);
		if (result) {
			// Reads the service's issue when the task finishes, so a setMozzoIssue call made
			// during the request changes which issue is marked.
			amazonBillingService.getMozzoIssue().owned = true;
			amazonBillingService.getMozzoIssue().paymentInProgress =false;
		}
	}
}

private class PurchaseAsyncTask extends AsyncTask<PurchaseResponse, Void, Boolean> {
	@Override
	protected Boolean doInBackground(PurchaseResponse... params) {
		final PurchaseResponse response = params[0];

		// A SUCCESSFUL response with any item type reaches the shared CONSUMABLE/default branch:
		// the receipt is logged, purchaseResponse runs, and the task returns true. FAILED and
		// INVALID_SKU log and return false. ALREADY_ENTITLED returns true without validation.
		// Other statuses reach the final return false.
		switch (response.getPurchaseRequestStatus()) {
		case SUCCESSFUL:
			final Receipt receipt = response.getReceipt();
			switch (receipt.getItemType()) {
			case CONSUMABLE:
			default:
				printReceipt(response.getReceipt());
				purchaseResponse(response);
				return true;
			}

		case FAILED:
			Log.v(TAG, "Failed purchase for request" + response.getRequestId());
			return false;
		case INVALID_SKU:
			Log.v(TAG, "Invalid Sku for request "+ response.getRequestId());
			return false;
		case ALREADY_ENTITLED:
			response.getRequestId();
			return true;
		}
		return false;
	}

	@Override
	protected void onPostExecute(final Boolean result) {
		super.onPostExecute(result);
		result.booleanValue();
	}
}
}
