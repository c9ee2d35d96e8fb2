/*
 * Hosts a full-screen kiosk screen whose entire content is a KiosqueController built from a JSON
 * string passed in the launching intent. The activity forwards raw touches to the controller's
 * gesture filter and toggles the controller's running and reading flags across resume and stop. On
 * destroy it unbinds the controller's service connection and disposes its billing helper. Results
 * from started activities come back here: request 1 carries a payment outcome and request 2
 * triggers content store initialization. Error and warning dialogs are built on demand from
 * integer ids through the managed-dialog callback.
 */
package com.melvarex.mozzo.generic;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.Window;
import android.view.WindowManager;

import com.flurry.android.FlurryAgent;
import com.melvarex.mozzo.MozzoConsts;

import java.util.HashMap;
import java.util.Map;

public class KiosqueActivity extends Activity {

	//============================================================================================
	// Members
	//============================================================================================

	public KiosqueController controller = null;

	//============================================================================================
	// Methods
	//============================================================================================

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The kiosk list arrives as a JSON string under the "KIOSQUES" extra and is handed
		// unparsed to the controller, which reads an "appid" array and an optional "default" entry
		// from it.
		Bundle extras = getIntent().getExtras();
		String kiosqueJSON = extras.getString("KIOSQUES");

		Log.d("JSON", kiosqueJSON);
		
		// Window features must be requested before setContentView, which is why the title bar is
		// removed here, ahead of building and attaching the controller.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// Asks for a 32-bit window surface whose fourth byte is unused rather than treated as
		// alpha.
		getWindow().setFormat(PixelFormat.RGBX_8888);

		// The controller is itself the content view, so every kiosk child view and popup lives
		// inside it.
		controller = new KiosqueController(this, kiosqueJSON);
		setContentView(controller);		
	}

    //--------------------------------------------------------------------------------------------
    // Called when activity is paused
    //--------------------------------------------------------------------------------------------

    @Override
    protected void onPause() {
        super.onPause();
    }

    //--------------------------------------------------------------------------------------------
    // Called when activity is destroyed
    //--------------------------------------------------------------------------------------------

    @Override
    public void onDestroy() {
        // The service reference is tested under the controller's LOCK_SERVICE monitor so it cannot
        // change between the null check and unbindService; unbinding happens only when a remote
        // service is set.
        synchronized (controller.LOCK_SERVICE) {
        	if (controller.remoteService != null) {
        		unbindService(controller.conn);
        	}
        } 
		
		// Billing cleanup runs only when the GGL switch is on and a billing manager was created.
		if (GenericConsts.ACTIVATE_GGL) {
			if (controller.billingManager != null) {
				controller.billingManager.disposeBillingHelper();
			}
		}
		
		// running is cleared before close(); it is the same flag that onStop clears.
		controller.running = false;
		controller.close();
		
    	super.onDestroy();
    }

    //--------------------------------------------------------------------------------------------
    // Called when finger touch the screen
    //--------------------------------------------------------------------------------------------

    @Override
	public boolean dispatchTouchEvent(MotionEvent me) {
		// The gesture filter sees every touch before normal dispatch, and its result is ignored.
		// super is still called, so child views receive the same event. The null checks cover
		// touches that arrive before the controller or its filter exists.
		if ((controller != null) && (controller.gestureFilter != null)) {
			controller.gestureFilter.onTouchEvent(me);
		}
	    return super.dispatchTouchEvent(me);
	}

    //--------------------------------------------------------------------------------------------
    // Called when activity is resumed
    //--------------------------------------------------------------------------------------------

    @Override
    protected void onResume() {
        super.onResume();
        
        // reading is reset on every resume, so a later onStop clears running again unless
        // something sets reading in between; the update thread is then restarted.
        if (controller != null) {
            controller.reading = false;

        	controller.startUpdateThread();
        }

    }

    //--------------------------------------------------------------------------------------------
    // Called when stopping the activity
    //--------------------------------------------------------------------------------------------

    @Override
    protected void onStop() {
        if (controller != null) {
    		// While reading is true, running is left set when the activity stops; otherwise it is
    		// cleared.
    		if (!controller.reading) {
    			controller.running = false;
    		}
        }
        super.onStop();
    }

    //--------------------------------------------------------------------------------------------
    // Tap on back button
    //--------------------------------------------------------------------------------------------

    @Override
    public void onBackPressed() {
		// Back closes the activity only when the hidden-home-button setting is 0; for any other
		// value the key press is swallowed.
		if (GenericConsts.KIOSQUE_HOME_BUTTON_IS_HIDDEN == 0) {
			super.onBackPressed();
		}
    }

    //--------------------------------------------------------------------------------------------
    // Activity result
    //--------------------------------------------------------------------------------------------

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any pending wait dialog is dismissed for every returning request, whatever its code or
		// result.
		if (controller.waitDialog != null) {
			controller.waitDialog.dismiss();
			controller.waitDialog = null;
		}
		
		// Request code 1 is a payment flow and request code 2 is a content store initialization;
		// other request codes are ignored.
		switch (requestCode) {
		// PayPal payment
		case 1:
			// Result code 2 is handled as a payment failure alongside the standard OK and CANCELED
			// results; CANCELED does nothing beyond the dismissed wait dialog.
			switch (resultCode) {
			case Activity.RESULT_OK:
				// The pay key is read in this callback and captured as final for the posted
				// runnable.
				final String payKey = data.getStringExtra("com.paypal.android.PAY_KEY");

				// The work is posted to the controller's queue, so it runs on the UI thread after
				// this callback returns. controller.purchasedIssue must still hold the bought
				// issue at that time, since both the analytics event and the store call read it.
				controller.post(new Runnable() {
					@Override
					public void run() {
						if (MozzoConsts.ENABLE_FLURRY) {
							Map<String, String> values = new HashMap<String, String>();
							values.put("contentName", controller.purchasedIssue.name);
							values.put("contentDate", controller.purchasedIssue.publicationDate);
							FlurryAgent.onEvent("purchaseContent", values);
						}
						controller.contentStore.purchasedIssue(controller.purchasedIssue, payKey, 0, controller);
					}
				});
				
				break;
			case Activity.RESULT_CANCELED:

				break;
			// payment failure
			case 2:
				// The error text from the payment result becomes the message of a non-cancelable
				// alert that has a single neutral OK button.
				final String errorMsg = data.getStringExtra("com.paypal.android.ERROR_MESSAGE");

				controller.post(new Runnable() {
					@Override
					public void run() {
						AlertDialog.Builder builder = new AlertDialog.Builder(KiosqueActivity.this);
						builder.setMessage(errorMsg)
						.setIcon(android.R.drawable.ic_dialog_alert)
						.setCancelable(false)
						.setNeutralButton(GenericConsts.RES_STRING_OK, null);
						AlertDialog alert = builder.create();
						alert.show();
					}
				});
				
				break;
				}
			break;
		// content store initialization
		case 2:
			// The content store is initialized only on RESULT_OK, with the controller and this
			// activity as arguments; other results for this request are ignored.
			if (resultCode == RESULT_OK) {
				Log.i("MOZZO", "init content store");
				controller.contentStore.initialize(controller, this);
		    }
			break;
		}
	}

    //--------------------------------------------------------------------------------------------
    // Alert
    //--------------------------------------------------------------------------------------------

	@Override
	protected Dialog onCreateDialog(int id) {
		// One builder is created per call. Each known id configures it and returns the built
		// dialog, and every dialog is non-cancelable with a single OK button. The activity caches
		// managed dialogs per id, so a given id is built only once.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		switch(id) {
		case GenericConsts.DIAG_ERROR_MISSING_SUBFIELD:
			builder.setMessage(GenericConsts.RES_STRING_MISSING_SUBFIELD)
			.setCancelable(false)
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setNeutralButton(GenericConsts.RES_STRING_OK, null);
			return builder.create();
		// Two ids share the no-network message.
		case GenericConsts.DIAG_NO_NETWORK:
		case 1016:
			builder.setMessage(GenericConsts.RES_STRING_ERROR_NO_NETWORK)
			.setCancelable(false)
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setNeutralButton(GenericConsts.RES_STRING_OK, null);
			return builder.create();
		case 1010:
			builder.setMessage(GenericConsts.RES_STRING_NOT_ENOUGH_SPACE_MZ)
			.setCancelable(false)
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setNeutralButton(GenericConsts.RES_STRING_OK, null);
			return builder.create();
		case GenericConsts.DIAG_PAYMENT_NOT_CONFIRMED:
			// This is the only dialog with the info icon; the others use the alert icon.
			builder.setMessage(GenericConsts.RES_STRING_ERROR_PAYMENT_NOT_CONFIRMED)
			.setCancelable(false)
			.setIcon(android.R.drawable.ic_dialog_info)
			.setNeutralButton(GenericConsts.RES_STRING_OK, null);
			return builder.create();
		case GenericConsts.DIAG_ERROR_GETTING_DOWNLOAD_SERVICE:
			builder.setMessage(GenericConsts.RES_STRING_ERROR_GETTING_DOWNLOAD_SERVICE)
			.setCancelable(false)
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setNeutralButton(GenericConsts.RES_STRING_OK, null);
			return builder.create();
		case GenericConsts.DIAG_ERROR_CHECKING_PAYMENT:
			builder.setMessage(GenericConsts.RES_STRING_ERROR_CHECKING_PAYMENT)
			.setCancelable(false)
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setNeutralButton(GenericConsts.RES_STRING_OK, null);
			return builder.create();
		case GenericConsts.DIAG_ERROR_GETTING_GOOGLE_CHECKOUT:
			builder.setMessage(GenericConsts.RES_STRING_ERROR_GETTING_GOOGLE_CHECKOUT)
			.setCancelable(false)
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setNeutralButton(GenericConsts.RES_STRING_OK, null);
			return builder.create();
		case 1011:
			builder.setMessage(GenericConsts.RES_STRING_ERROR_GETTING_MZ)
			.setCancelable(false)
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setNeutralButton(GenericConsts.RES_STRING_OK, null);
			return builder.create();
		case GenericConsts.DIAG_SERVER_403:
			builder.setMessage(GenericConsts.RES_STRING_ERROR_403)
			.setCancelable(false)
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setNeutralButton(GenericConsts.RES_STRING_OK, null);
			return builder.create();
		case GenericConsts.DIAG_SERVER_404:
			builder.setMessage(GenericConsts.RES_STRING_ERROR_404)
			.setCancelable(false)
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setNeutralButton(GenericConsts.RES_STRING_OK, null);
			return builder.create();
		case GenericConsts.RESOLUTION_WARNING:
			builder.setMessage(GenericConsts.RES_STRING_RESOLUTION_WARNING)
			.setCancelable(false)
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setNeutralButton(GenericConsts.RES_STRING_OK, null);
			return builder.create();
		// This is the only dialog whose OK button finishes the activity; every other OK button
		// just closes its dialog.
		case 1021:
			builder.setMessage(GenericConsts.RES_STRING_ERROR_LOADING_MZ)
			.setCancelable(false)
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setNeutralButton(GenericConsts.RES_STRING_OK, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					KiosqueActivity.this.finish();
				}
			});
			return builder.create();
		case 1020:
			builder.setMessage(GenericConsts.RES_STRING_ERROR_LOADING_IAS)
			.setCancelable(false)
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setNeutralButton(GenericConsts.RES_STRING_OK, null);
			return builder.create();
		case 1018:
			builder.setMessage(GenericConsts.RES_STRING_ERROR_INIT_MAG)
			.setCancelable(false)
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setNeutralButton(GenericConsts.RES_STRING_OK, null);
			return builder.create();
		case 1017:
			builder.setMessage(GenericConsts.RES_STRING_ERROR_SETTING_VIDEO)
			.setCancelable(false)
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setNeutralButton(GenericConsts.RES_STRING_OK, null);
			return builder.create();
		case 1019:
			builder.setMessage(GenericConsts.RES_STRING_ERROR_SERVER_BAD_DATA)
			.setCancelable(false)
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setNeutralButton(GenericConsts.RES_STRING_OK, null);
			return builder.create();
		}
		// An id not listed above returns null, so no dialog is created for it.
		return null;
	}
}
