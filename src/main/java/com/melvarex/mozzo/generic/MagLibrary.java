/*
 * Full-screen activity that hosts a LibraryController as its content view and forwards lifecycle
 * events to it. onCreate builds the controller, onResume clears its reading flag and starts its
 * update thread, onStop clears its running flag unless it is reading, and onDestroy unbinds its
 * remote service, disposes billing and closes it. Every touch is shown to the controller's gesture
 * filter before normal dispatch. Activity results go first to the Google billing helper, then to
 * the payment (request 1) or authentication (request 2) handling. onCreateDialog turns numeric
 * dialog ids into alert dialogs, and onResume also drives a rating prompt.
 */
package com.melvarex.mozzo.generic;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.Window;
import android.view.WindowManager;

import com.amazon.inapp.purchasing.PurchasingManager;
import com.flurry.android.FlurryAgent;
import com.melvarex.mozzo.MozzoConsts;
import com.melvarex.mozzo.MozzoFileProxy;
import com.melvarex.mozzo.service.googlebilling.BillingManager;

import java.util.HashMap;
import java.util.List;

public class MagLibrary extends Activity {
	
	public LibraryController controller = null;
	/**
	 * Set in onCreate only when Amazon billing is off, and fetched again from the singleton in
	 * onActivityResult, so it may be null while Amazon is active.
	 */
	private BillingManager billingManager;
	/**
	 * Shared between countNumberOfRestart and the rating dialog's button listeners: the buttons
	 * commit through the editor created on the resume that showed the dialog.
	 */
	private SharedPreferences.Editor prefEditor;
	/**
	 * Kept so a resume while the rating prompt is still on screen does not stack a second copy.
	 */
	private AlertDialog alertDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Remove title 
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		// remove notification bar 
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
	
		// Requests a 32-bit RGBA surface for the window before the content view is set.
		getWindow().setFormat(PixelFormat.RGBA_8888);		
		
		// Same condition as in onActivityResult: Google billing is only used when the Amazon flag
		// is off.
		if (!GenericConsts.ACTIVATE_AMAZON) {
			this.billingManager = BillingManager.getSingletonInstance(this);
		} 
		
		// The controller must exist before setContentView, which makes it the whole screen.
		controller = new LibraryController(this, GenericConsts.APP_ID, true, GenericConsts.KIOSQUE_MASTER);
		setContentView(controller);	
	}

    @Override
    protected void onRestart() {
    	
    	// Recreate the controller if it is missing
    	if (controller == null) {
    		// Rebuilt with the same arguments as onCreate, before super.onRestart, so the onStart
    		// and onResume that follow find a controller.
    		controller = new LibraryController(this, GenericConsts.APP_ID, true, GenericConsts.KIOSQUE_MASTER);
    	}
        super.onRestart();
    }
	
	/**
	 * Rating prompt counter, called from every onResume. The count is stored per reader version,
	 * so a new version restarts it at 1. The dialog appears only when the count equals
	 * NUMBER_OF_APP_RESTARTS_BEFORE_POPUP exactly; answers store 1 (ask again later) or 1000
	 * (never), and any value above the threshold shows nothing. Example with a threshold of 5:
	 * resumes 1 to 4 raise the count to 5, and the fifth resume shows the dialog. A prompt still
	 * showing is not shown again.
	 */
	private void countNumberOfRestart() {
		SharedPreferences settings = getApplicationContext().getSharedPreferences("AppLauncherPreferences", Context.MODE_PRIVATE);
		prefEditor = settings.edit();
		// A first run with no stored count reads 1.
		int numberOfRestarts = settings.getInt("NumberOfRestarts", 1);
		String appVersion = settings.getString("AppVersion", "");
		
		if (! TextUtils.equals(appVersion, GenericConsts.READER_VERSION_NAME)) {
			numberOfRestarts = 1;
			prefEditor.putInt("NumberOfRestarts", 1);
			prefEditor.putString("AppVersion", GenericConsts.READER_VERSION_NAME);
		}
		
		// Only this branch commits on its own, so a version reset written above is saved here, or
		// later when a dialog button commits the same editor.
		if (numberOfRestarts < GenericConsts.NUMBER_OF_APP_RESTARTS_BEFORE_POPUP) {
			numberOfRestarts++;
			prefEditor.putInt("NumberOfRestarts", numberOfRestarts);
			prefEditor.commit();
		} else if (numberOfRestarts == GenericConsts.NUMBER_OF_APP_RESTARTS_BEFORE_POPUP && (alertDialog == null || !alertDialog.isShowing())) {
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
 			alertDialogBuilder.setTitle(GenericConsts.APP_NAME);
 			
			// set dialog message
			alertDialogBuilder.setMessage(GenericConsts.VOTE_MESSAGE)
				.setIcon(GenericConsts.APP_ICON)
				.setCancelable(false)
				.setPositiveButton(GenericConsts.VOTE_NOW,new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,int id) {

						Uri rateAppUri;
						
						// The rating link depends on the store build: the Amazon URL when Amazon
						// is active, otherwise the Android one.
						if (GenericConsts.ACTIVATE_AMAZON) {
							rateAppUri = Uri.parse(GenericConsts.RATE_APP_URL_AMAZON);
						} else {
							rateAppUri = Uri.parse(GenericConsts.RATE_APP_URL_ANDROID);
						}
					
						Intent marketIntent = new Intent(Intent.ACTION_VIEW, rateAppUri);
						PackageManager manager = getPackageManager();
						// startActivity is called only when at least one installed activity can
						// open the URI, since starting an unresolved intent would throw
						// ActivityNotFoundException.
						List<ResolveInfo> list = manager.queryIntentActivities(marketIntent, 0);
						if (list.size() > 0) {
							startActivity(marketIntent);
						}						
						
						// Storing 1000 lifts the count above any lower threshold, so neither
						// branch runs again until the reader version changes.
						prefEditor.putInt("NumberOfRestarts", 1000);
						prefEditor.commit();						
						dialog.cancel();
					}
				  })
				.setNeutralButton(GenericConsts.VOTE_LATER, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						
						// Back to 1, so the prompt comes back after the same number of resumes
						// again.
						prefEditor.putInt("NumberOfRestarts", 1);
						prefEditor.commit();
						dialog.cancel();
					}
				})
				.setNegativeButton(GenericConsts.NEVER_REMIND_ME, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						
						prefEditor.putInt("NumberOfRestarts", 1000);
						prefEditor.commit();	
						dialog.cancel();
					}
				});
				alertDialog = alertDialogBuilder.create();
				alertDialog.show();
			}
	}	

	@Override
	public void onDestroy() {	
		// The remoteService check and the unbind run under the controller's service lock, so the
		// connection cannot change between them; unbinding happens only when a service is bound.
		synchronized (controller.LOCK_SERVICE) {
			if (controller.remoteService != null) {
				unbindService(controller.conn);
			}
		}		
		
		// Disposes the controller's own billing manager, not this activity's field, and only when
		// Google billing is enabled.
		if (GenericConsts.ACTIVATE_GGL && controller.billingManager != null) {
			controller.billingManager.disposeBillingHelper();
		}
		
		// Running is cleared before close so the update loop sees the stop.
		controller.running = false;
		controller.close();
		// A Flurry session is ended only when a Flurry key is configured.
		if(!MozzoConsts.FLURRY_APP_KEY.isEmpty()) {
			FlurryAgent.onEndSession(this);
		}	
		super.onDestroy();
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent me) {
		// The gesture filter sees every touch, but the event still goes through super, so child
		// views also receive it.
		if (controller != null && controller.gestureFilter != null) {
			controller.gestureFilter.onTouchEvent(me);
		}
		return super.dispatchTouchEvent(me);
	}	

	@Override
	protected void onResume() {
		super.onResume();
		// A threshold of zero turns the rating prompt off entirely.
		if (GenericConsts.NUMBER_OF_APP_RESTARTS_BEFORE_POPUP != 0) {
			countNumberOfRestart();
		}

		// The overloaded directory is reset on every return to the library.
		MozzoFileProxy.overloadedDir = null;

		if (GenericConsts.ACTIVATE_AMAZON) {
			PurchasingManager.initiateGetUserIdRequest();
		}
		
		if (controller != null) {
			// Clearing reading here means the next onStop clears running unless something marks
			// the controller as reading again.
			controller.reading = false;
			controller.startUpdateThread();
		}
	}

	@Override
	protected void onStop() {
		// While the controller is marked as reading, running stays set, so stopping this activity
		// does not clear it.
		if (controller != null  && !controller.reading) {
			controller.running = false;
		}

		super.onStop();
	}

	
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
				
		if (!GenericConsts.ACTIVATE_AMAZON) {			
			billingManager = BillingManager.getSingletonInstance(this);
			// Pass on the activity result to the helper for handling
			if (billingManager.iabHelper.handleActivityResult(requestCode, resultCode, data)) {
				return;
			}
		}		

		// Any other result dismisses the wait dialog shown before the external activity started.
		if (controller.waitDialog != null) {
			controller.waitDialog.dismiss();
			controller.waitDialog = null;
		}

		// Request 1 is the payment flow and reads PayPal extras; result code 2 means the payment
		// failed and carries an error message.
		if(requestCode == 1) {
			switch(resultCode) {
				case Activity.RESULT_OK :
					// Paiement ok
					final String paymentKey = data.getStringExtra( "com.paypal.android.PAY_KEY" );
					// Posted to the controller's view queue, so the runnable reads
					// controller.purchasedIssue when it runs; that issue must have been set before
					// the payment started.
					controller.post(new Runnable() {
						@Override
						public void run() {
							if (MozzoConsts.ENABLE_FLURRY) {
								HashMap<String, String> flurryParams = new HashMap<String, String>();
								flurryParams.put("contentName", controller.purchasedIssue.name);
								flurryParams.put("contentDate", controller.purchasedIssue.publicationDate);
								FlurryAgent.onEvent("purchaseContent", flurryParams);
							} 
							
							// Hands the PayPal pay key to the content store to record the purchase
							// for the issue.
							controller.contentStore.purchasedIssue(controller.purchasedIssue, paymentKey, 0, controller);
						}
					});
				break;
				// A cancelled payment only dismisses the wait dialog above; nothing else happens.
				case Activity.RESULT_CANCELED :
					// Paiement annulé
				break;
				case 2 :
					// Paiement en échec
					final String errorMsg = data.getStringExtra( "com.paypal.android.ERROR_MESSAGE");
					controller.post(new Runnable() {
						@Override
						public void run() {
							AlertDialog.Builder builder = new AlertDialog.Builder(MagLibrary.this);
							builder
								.setMessage(errorMsg)
								.setIcon(android.R.drawable.ic_dialog_alert)
								.setCancelable(false)
								.setNeutralButton(GenericConsts.RES_STRING_OK, null);
								AlertDialog alert = builder.create();
							alert.show();
						}
					});
				break;
			}
		} else if (requestCode == 2) {
			// Authentification
			if(resultCode == RESULT_OK) {
				Log.i("MOZZO", "init content store");
				controller.contentStore.initialize(controller, this);
			}
		}
	}	

	/**
	 * One builder is made per call and only the matching case uses it; ids with no case fall
	 * through to return null.
	 */
	protected Dialog onCreateDialog(int id) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		
		switch (id) {
		case GenericConsts.DIAG_ERROR_CHECKING_PAYMENT:
			builder
					.setMessage(GenericConsts.RES_STRING_ERROR_CHECKING_PAYMENT)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setCancelable(false)
					.setNeutralButton(GenericConsts.RES_STRING_OK,null);
					return builder.create();
		case GenericConsts.DIAG_PAYMENT_NOT_CONFIRMED:
			builder.setMessage(GenericConsts.RES_STRING_ERROR_PAYMENT_NOT_CONFIRMED)
					.setCancelable(false)
					.setIcon(android.R.drawable.ic_dialog_info)
					.setNeutralButton(GenericConsts.RES_STRING_OK,null);
					return builder.create();
		case GenericConsts.DIAG_ERROR_GETTING_DOWNLOAD_SERVICE:
			builder.setMessage(GenericConsts.RES_STRING_ERROR_GETTING_DOWNLOAD_SERVICE)
					.setCancelable(false)
					.setIcon(android.R.drawable.ic_dialog_alert) 
					.setNeutralButton(GenericConsts.RES_STRING_OK,null);
					return builder.create();
		case GenericConsts.DIAG_ERROR_GETTING_GOOGLE_CHECKOUT:
			builder.setMessage(GenericConsts.RES_STRING_ERROR_GETTING_GOOGLE_CHECKOUT)
					.setCancelable(false)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setNeutralButton(GenericConsts.RES_STRING_OK,null);
			return builder.create();
		// Unlike 1016, which shows the same message, OK here starts the kiosque login when
		// LAUNCH_KIOSQUE_AT_STARTUP is set.
		case GenericConsts.DIAG_NO_NETWORK: // offers kiosque login when enabled
			builder
			.setMessage(GenericConsts.RES_STRING_ERROR_NO_NETWORK)
			.setCancelable(false)
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setNeutralButton(GenericConsts.RES_STRING_OK,new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (GenericConsts.LAUNCH_KIOSQUE_AT_STARTUP) {
								KiosqueLogger kioskLogger = new KiosqueLogger();
								kioskLogger.loginForKiosque(controller, MagLibrary.this);
							}
						}
					});
			return builder.create();
		case GenericConsts.DIAG_SERVER_403:
			builder.setMessage(GenericConsts.RES_STRING_ERROR_403)
				.setCancelable(false)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setNeutralButton(GenericConsts.RES_STRING_OK,null);
			return builder.create();
		case GenericConsts.DIAG_SERVER_404:
			builder.setMessage(GenericConsts.RES_STRING_ERROR_404)
				.setCancelable(false)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setNeutralButton(GenericConsts.RES_STRING_OK, null);
			return builder.create();
		case GenericConsts.RESOLUTION_WARNING:
			builder
					.setMessage(GenericConsts.RES_STRING_RESOLUTION_WARNING)
					.setCancelable(false)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setNeutralButton(GenericConsts.RES_STRING_OK, null);
			return builder.create();
		case GenericConsts.DIAG_ERROR_MISSING_SUBFIELD:
			builder
					.setMessage(GenericConsts.RES_STRING_MISSING_SUBFIELD)
					.setCancelable(false)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setNeutralButton(GenericConsts.RES_STRING_OK, null);
			return builder.create();
		case 1010: // not enough space for the magazine
			builder.setMessage(GenericConsts.RES_STRING_NOT_ENOUGH_SPACE_MZ)
					.setCancelable(false)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setNeutralButton(GenericConsts.RES_STRING_OK,null);
			return builder.create();
		case 1011: // magazine retrieval error
			builder
					.setMessage(GenericConsts.RES_STRING_ERROR_GETTING_MZ)
					.setCancelable(false)
					.setIcon(
							android.R.drawable.ic_dialog_alert)
					.setNeutralButton(GenericConsts.RES_STRING_OK,null);
			return builder.create();
		case 1016: // no network
			builder.setMessage(GenericConsts.RES_STRING_ERROR_NO_NETWORK)
					.setCancelable(false)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setNeutralButton(GenericConsts.RES_STRING_OK,null);
			return builder.create();
		case 1017: // video error
			builder
					.setMessage(GenericConsts.RES_STRING_ERROR_SETTING_VIDEO)
					.setCancelable(false)
					.setIcon(
							android.R.drawable.ic_dialog_alert)

					.setNeutralButton(GenericConsts.RES_STRING_OK,null);
			return builder.create();
		case 1018: // magazine initialisation error
			builder
					.setMessage(GenericConsts.RES_STRING_ERROR_INIT_MAG)
					.setCancelable(false)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setNeutralButton(GenericConsts.RES_STRING_OK,null);
			return builder.create();
		case 1019: // bad data from server
			builder
					.setMessage(GenericConsts.RES_STRING_ERROR_SERVER_BAD_DATA)
					.setCancelable(false)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setNeutralButton(GenericConsts.RES_STRING_OK,null);
			return builder.create();
		case 1020: // error loading IAS
			builder
					.setMessage(GenericConsts.RES_STRING_ERROR_LOADING_IAS)
					.setCancelable(false)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setNeutralButton(GenericConsts.RES_STRING_OK, null);
			return builder.create();
		// OK calls finish, so this error closes the library activity.
		case 1021: // critical magazine loading error, closes the activity
			builder
					.setMessage(GenericConsts.RES_STRING_ERROR_LOADING_MZ)
					.setCancelable(false)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setNeutralButton(GenericConsts.RES_STRING_OK, new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							finish();
						}
					});
			return builder.create();
		default:
			break;
		}

		return null;
	}	
}
