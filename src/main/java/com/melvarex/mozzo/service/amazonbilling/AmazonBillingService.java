/*
 * Holds the context, library controller and current issue read by AmazonBillingManager, registers
 * that manager as purchasing observer on construction, and starts purchases by product id.
 */
package com.melvarex.mozzo.service.amazonbilling;

import android.content.Context;

import com.amazon.inapp.purchasing.PurchasingManager;
import com.melvarex.mozzo.data.MozzoIssue;
import com.melvarex.mozzo.generic.LibraryController;

public class AmazonBillingService {
	
	private LibraryController libraryController;
	
	private Context context;
	
	private MozzoIssue mozzoIssue;
	
	public AmazonBillingService(LibraryController libraryController,Context context){
		this.context 			= context;
		this.libraryController	= libraryController;
		// The manager's constructor reads getContext, so context must be assigned before this
		// line; each new service registers another observer.
		PurchasingManager.registerObserver( new AmazonBillingManager(this) );
	}
	
	public Context getContext(){
		return this.context;
	}
	
	public void purchaseRequest(String productId){
		PurchasingManager.initiatePurchaseRequest( productId );
	}

	public LibraryController getLibraryController() {
		return libraryController;
	}
	
	public MozzoIssue getMozzoIssue() {
		return mozzoIssue;
	}

	public void setMozzoIssue(MozzoIssue mozzoIssue) {
		this.mozzoIssue = mozzoIssue;
	}
	
}
