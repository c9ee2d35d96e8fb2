/*
 * Shows a login dialog for a content subscription, posts the entered credentials to a
 * subscription-check service and unlocks content in the library controller according to the JSON
 * reply. askForSubscription builds the dialog and stores the controller, context, dialog and views
 * in fields that the other methods read, so it has to run before them. A reply whose deliver value
 * is "1" goes to subscriptionOK, which either opens a web form whose callback URL does the
 * unlocking or unlocks directly from the reply's dates, issues and periods; any other reply goes
 * to showMsg. UI work triggered from the network callback is posted through libController.
 */
package com.melvarex.mozzo.generic;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melvarex.mozzo.data.MozzoIssue;
import com.melvarex.mozzo.utils.MD5;
import com.melvarex.mozzo.utils.MozzoHttpClient;
import com.melvarex.mozzo.utils.MozzoResponseListener;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Random;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

//Manages the connection and subscription info dialogs (saves the accounts, username, passwords, etc...)
public class EditorSubscriptionManager {
	
	private LibraryController libController;
	/**
	 * Subscription dialog, dismissed once a request ends in a web form, an alert, a network
	 * failure or a success without a message.
	 */
	private Dialog pw;
	private Button connectButton, cancelButton;
	private ImageButton infoButton;
	private EditText loginView, passView;
	private CheckBox savePass;
	private TextView popupTitle;
	/**
	 * Must be an Activity, since click handlers cast it to start activities and show dialogs.
	 */
	private Context context;

	/**
	 * Inflates the subscription layout into a plain Dialog, wires its buttons and prefills the
	 * fields from the SharedPreferences file named by APP_ID, which saveLogin writes.
	 */
	public void askForSubscription(LibraryController libController, final Context context) {
		this.libController = libController;
        this.context = context;
		int width = libController.getWidth();
		int height = libController.getHeight();

		int minDim = width < height ? width : height;

		final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View popup = inflater.inflate(GenericConsts.SUB_LAYOUT_ID, null, false);

		pw = new Dialog(context);
		infoButton = (ImageButton) popup.findViewById(GenericConsts.SUB_INFO_BUTTON);
		popupTitle = (TextView) popup.findViewById(GenericConsts.SUB_POPUP_TITLE);
		
		//Show the info button only if we have an editor URL
		if (!TextUtils.equals(libController.contentStore.editorURL, "")) {
			infoButton.setEnabled(true);
			infoButton.setVisibility(View.VISIBLE);
			
			//Place the title to the right of the info button
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
	                RelativeLayout.LayoutParams.WRAP_CONTENT);
			// The new params replace the title's previous layout params entirely, so only this
			// RIGHT_OF rule and wrap-content sizing remain.
			params.addRule(RelativeLayout.RIGHT_OF, GenericConsts.SUB_INFO_BUTTON);
			popupTitle.setLayoutParams(params);				
		}
		
		connectButton = (Button) popup.findViewById(GenericConsts.SUB_CONNECT_BUTTON);
		cancelButton = (Button) popup.findViewById(GenericConsts.SUB_CANCEL_BUTTON);
		loginView = (EditText) popup.findViewById(GenericConsts.SUB_LOGIN_FIELD);
        loginView.setLines(1);
		passView = (EditText) popup.findViewById(GenericConsts.SUB_PWD_FIELD);
		savePass = (CheckBox) popup.findViewById(GenericConsts.SUB_SAVEPWD_CHECK);

		//Open the editor URL in a browser
		infoButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The editor URL is read again when clicked, not taken from the check made while
				// building the dialog.
				if (!TextUtils.equals(EditorSubscriptionManager.this.libController.contentStore.editorURL, "")) {
					Intent browserIntent = new Intent(Intent.ACTION_VIEW,  
							Uri.parse(EditorSubscriptionManager.this.libController.contentStore.editorURL));
					browserIntent.addCategory(Intent.CATEGORY_BROWSABLE);
					((Activity) context).startActivity(browserIntent);
				}
			}
		});

		connectButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Both buttons stay disabled while the request runs; they are re-enabled when a
				// field is empty or the reply cannot be parsed, and other outcomes dismiss the
				// dialog.
				connectButton.setEnabled(false);
				cancelButton.setEnabled(false);

				String login = loginView.getText().toString();
				String pass = passView.getText().toString();

				// An empty login or password shows the missing-field dialog instead of sending
				// anything; otherwise showMsg is true, so a successful reply's alert is displayed.
				if (login == null || login.length() == 0 || pass == null || pass.length() == 0) {
					libController.post(new Runnable() {

						public void run() {
							((Activity) context).showDialog(GenericConsts.DIAG_ERROR_MISSING_SUBFIELD);
							connectButton.setEnabled(true);
							cancelButton.setEnabled(true);
						}
					});

				} else checkSubscription(login, pass, true);
			}
		});

		cancelButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				pw.dismiss();
			}
		});
		
		//Load the login info saved from a previous subscription, if any
		SharedPreferences pref = context.getSharedPreferences(GenericConsts.APP_ID, Context.MODE_PRIVATE);
		// The login is always restored, the password only when SAVE_SUB_PWD was stored as true.
		String lastLogin = pref.getString("LAST_SUB_LOGIN", "");
		loginView.setText(lastLogin);

		// This local shadows the checkbox field, hence this.savePass below.
		boolean savePass = pref.getBoolean("SAVE_SUB_PWD", false);
		if (savePass) {
			String lastPwd = pref.getString("LAST_SUB_PWD", "");
			passView.setText(lastPwd);
			this.savePass.setChecked(true);
		} else this.savePass.setChecked(false);

		// Android requires window features to be requested before content is set, so this must
		// precede setContentView.
		pw.requestWindowFeature(Window.FEATURE_NO_TITLE);
		pw.setContentView(popup);
		pw.show();
	}

	/**
	 * Sends login, password, bundle id, a random secret and a key to the check service as a form
	 * POST; showMsg decides whether a successful reply's alert is shown or the dialog is simply
	 * dismissed.
	 */
	public void checkSubscription(final String login, final String pass, final boolean showMsg) {
		HttpPost httpPost = new HttpPost(GenericConsts.CHECKSUBSCRIPTIONSERVICE);

		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);

		Random r = new Random();
		int secret = r.nextInt();		
		String date = DateFormat.format("yyyy-MM-dd", new Date()).toString();		
		// The key is the MD5 of the yyyy-MM-dd date, APP_ID and the secret's decimal text
		// concatenated; nextInt can be negative, so a secret of -42 appends "-42" and the same
		// text is sent as the secret field.
		String key = MD5.md5(date + GenericConsts.APP_ID + Integer.toString(secret));

		nameValuePairs.add(new BasicNameValuePair("login", login));
		nameValuePairs.add(new BasicNameValuePair("password", pass));
		nameValuePairs.add(new BasicNameValuePair("bundleID", GenericConsts.APP_ID));
		nameValuePairs.add(new BasicNameValuePair("secret", Integer.toString(secret)));
		nameValuePairs.add(new BasicNameValuePair("key", key));

		try {
			// Without a charset argument, UrlEncodedFormEntity encodes the pairs as ISO-8859-1; if
			// this fails, nothing is sent.
			httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
		} catch (UnsupportedEncodingException e) {
			Log.e("MOZZO", "UnsupportedEncodingException caught while initializing the content store", e);
			return;
		}

		MozzoHttpClient.sendRequest(httpPost, new MozzoResponseListener() {

			@Override
			public void onResponseReceived(HttpResponse response, boolean networkError) {
				// Only a 200 status without a network error has its body parsed; anything else
				// goes to the content store's network-error handling and closes the dialog.
				if (!networkError && response.getStatusLine().getStatusCode() == 200) {
					try {
						HttpEntity entity = response.getEntity();
						InputStream stream = entity.getContent();

						// Lines are joined without separators, so the JSON text is parsed with its
						// line breaks removed.
						BufferedReader reader = new BufferedReader(new InputStreamReader(stream, "ISO-8859-1"));
						StringBuilder sbuilder = new StringBuilder();

						String line = null;
						while ((line = reader.readLine()) != null) sbuilder.append(line);
						stream.close();

						JSONObject jsonRoot = new JSONObject(sbuilder.toString());
						// A missing deliver field, or any exception from subscriptionOK or
						// showMsg, lands in the catch below, which only re-enables the buttons.
						String deliver = jsonRoot.getString("deliver");

						if (deliver.equals("1")) subscriptionOK(login, pass, jsonRoot, showMsg);
						else showMsg(jsonRoot);
					} catch (Exception e) {
						//Something went wrong while parsing the response
						libController.post(new Runnable() { 
							public void run() {
								connectButton.setEnabled(true);
								cancelButton.setEnabled(true);
							}
						});
					}
				} else {
					//Server/network failure
					libController.contentStore.networkError(null, networkError, response, context, false);
					pw.dismiss();
				}
			}
		}, false);		
	}

	@SuppressLint("SetJavaScriptEnabled")
	private void launchForm(final String sFormURL, final String specialIssues) {
		libController.post(new Runnable() {

			public void run() {
				final WebView webView = new WebView(libController.getContext());
				webView.getSettings().setJavaScriptEnabled(true);
				webView.setWebViewClient(new WebViewClient() {

					@Override
					public boolean shouldOverrideUrlLoading(WebView view, String url) {
						if (url.startsWith("deliverContentMymozzo://")) {
							String sParameters = url.substring(24);
							String sDeliver = "";
							String sStartDate = "";
							String sEndDate = "";
							String sContents = "";

							for (String token : sParameters.split("&")) {
								if (token.startsWith("deliver=")) sDeliver = token.substring(8);
								else if (token.startsWith("startDate=")) sStartDate = token.substring(10);
								else if (token.startsWith("endDate=")) sEndDate = token.substring(8);
								else if (token.startsWith("contents=")) sContents = token.substring(9);
							}

							//Unlock the delivered issues, keeping the unlocking period when delivered by date
							String startDate = sStartDate;
							String endDate = sEndDate;

							ArrayList<String> issues = null;
							// "all" unlocks every contentId of both issue lists with no dates,
							// "content" unlocks the comma-separated ids with no dates, and "date"
							// or any other value passes the URL dates with a null issue list.
							if (sDeliver.equals("all")) {
								startDate = null;
								endDate = null;

								issues = new ArrayList<String>();
								for (MozzoIssue issue : libController.contentStore.storeIssues) issues.add(issue.contentId);
								for (MozzoIssue issue : libController.contentStore.storeIssuesSpecial) issues.add(issue.contentId);
							} else if (sDeliver.equals("date")) {
								//Only the dates from the URL are used
							} else if (sDeliver.equals("content")) {
								startDate = null;
								endDate = null;

								issues = new ArrayList<String>();
								for (String contentId : sContents.split(",")) issues.add(contentId);
							}

							libController.unlockSubscription(startDate, endDate, specialIssues, issues, null);

							// Removing the form and re-enabling events happens only here, so a
							// form that never reaches the callback URL stays on top.
							libController.onTopView = null;
							libController.removeView(webView);
							libController.inhibateEvents = false;
							return true;
						}

						// Returning false lets the WebView load every other URL itself.
						return false;
					}
				});

				webView.loadUrl(sFormURL);

				// Library events are blocked while the form covers it, and the form is recorded as
				// the top view.
				libController.inhibateEvents = true;
				libController.onTopView = webView;
				libController.addView(webView);

				pw.dismiss();
			}
		});
	}

	/**
	 * A questionnaireActif value of 1 hands unlocking to the web form and saves the login
	 * immediately, before the form reports back. Otherwise startDate and endDate are required; if
	 * either is missing, the method logs and returns without unlocking, saving or closing the
	 * dialog.
	 */
	private void subscriptionOK(String login, String pass, JSONObject jsonRoot, boolean showMsg) throws Exception {
		int nActiveForm = 0;
		if (jsonRoot.has("questionnaireActif")) nActiveForm = jsonRoot.getInt("questionnaireActif");

		//An active form is shown in a web view, which does the unlocking
		if (nActiveForm == 1) {
			String sURLForm = "";
			String specialIssues = "";

			if (jsonRoot.has("specialIssues")) specialIssues = jsonRoot.getString("specialIssues");
			if (jsonRoot.has("questionnaireURL")) sURLForm = jsonRoot.getString("questionnaireURL");

			launchForm(sURLForm, specialIssues);

			//SAVE LOGIN INFO
			saveLogin(login, pass);
		} else {
			String startDate = null, endDate = null, specialIssues = null;
			try {
				startDate = jsonRoot.getString("startDate");
				endDate = jsonRoot.getString("endDate");
				if (jsonRoot.has("specialIssues")) specialIssues = jsonRoot.getString("specialIssues");
			} catch (Exception e) {
				Log.e("MOZZO", "Exception caught while getting subscription period", e);
				return;
			}

			ArrayList<String> issues = null;
			if (jsonRoot.has("issues")) {
				JSONArray issueList = jsonRoot.getJSONArray("issues");
				issues = new ArrayList<String>();

				// Issue entries are read as strings, so ["12","13"] becomes the list 12, 13.
				for (int i = 0; i < issueList.length(); i++) {
					String issueNum = issueList.getString(i);
					issues.add(issueNum);
				}
			}
			
			ArrayList<ArrayList<String>> periods = null;
			if (jsonRoot.has("periods")) {
				JSONArray periodList = jsonRoot.getJSONArray("periods");
				periods = new ArrayList<ArrayList<String>>();
				
				// Each period object becomes a two-element list, start first:
				// {"startDate":"S","endDate":"E"} gives [S, E]; an entry missing either key
				// throws, and the exception reaches checkSubscription's catch.
				for (int i = 0; i < periodList.length(); i++) {
					JSONObject entry = periodList.getJSONObject(i);
					
					ArrayList<String> period = new ArrayList<String>();
					period.add(entry.getString("startDate"));
					period.add(entry.getString("endDate"));
					periods.add(period);
				}
			}
			
			libController.unlockSubscription(startDate, endDate, specialIssues, issues, periods);

			//SAVE LOGIN INFO
			saveLogin(login, pass);

			// showMsg dismisses the dialog on all of its paths, so the dialog closes either way.
			if (showMsg) showMsg(jsonRoot);
			else pw.dismiss();
		}
	}

	/**
	 * The login is always stored; when the box is unchecked the stored password is replaced by an
	 * empty string, so askForSubscription will not restore it. commit writes synchronously.
	 */
	private void saveLogin(String login, String pass) {
		//Save the subscription login (and password if user wants to)
		SharedPreferences pref = context.getSharedPreferences(GenericConsts.APP_ID, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.putString("LAST_SUB_LOGIN", login);

		if (savePass.isChecked()) {
			editor.putBoolean("SAVE_SUB_PWD", true);
			editor.putString("LAST_SUB_PWD", pass);
		} else {
			editor.putBoolean("SAVE_SUB_PWD", false);
			editor.putString("LAST_SUB_PWD", "");
		}

		editor.commit();
	}

	/**
	 * Reads the optional alert fields from the reply. A dialog appears only when the title or
	 * message is non-empty; otherwise the subscription dialog is just dismissed.
	 */
	private void showMsg(final JSONObject jsonRoot) throws Exception {
		String alertTitle = null, alertMsg = null, alertButtonTitle = null, alertButtonUrl = null;

		if (jsonRoot.has("alertTitle")) alertTitle = jsonRoot.getString("alertTitle");
		if (jsonRoot.has("alertMsg")) alertMsg = jsonRoot.getString("alertMsg");
		if (alertMsg != null) {
			Log.d("ALERT !!!", alertMsg);
			Log.d("ALERT MESSAGE", alertMsg);
		}
		if (jsonRoot.has("alertButtonTitle")) alertButtonTitle = jsonRoot.getString("alertButtonTitle");
		if (jsonRoot.has("alertButtonUrl")) alertButtonUrl = jsonRoot.getString("alertButtonUrl");

		if ((alertTitle != null && alertTitle.length() != 0) || (alertMsg != null && alertMsg.length() != 0)) {
			final String msgForPost = alertMsg;
			final String titleForPost = alertTitle;

			if (alertButtonTitle != null && alertButtonTitle.length() != 0 && alertButtonUrl != null && alertButtonUrl.length() != 0) {
				final String buttonTitle = alertButtonTitle;
				final String buttonUrl = (alertButtonUrl.startsWith("http://") || alertButtonUrl.startsWith("https://")) ?
						alertButtonUrl : "http://" + alertButtonUrl;

				libController.post(new Runnable() {

					@Override
					public void run() {
						AlertDialog.Builder builder = new AlertDialog.Builder(libController.getContext());
						builder.setMessage(msgForPost).setTitle(titleForPost)
						.setIcon(android.R.drawable.ic_dialog_alert)
						.setNeutralButton(GenericConsts.RES_STRING_OK, null)
						.setPositiveButton(buttonTitle, new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(buttonUrl));
								context.startActivity(browserIntent);
							}
						});

						AlertDialog alert = builder.create();
						alert.show();

						pw.dismiss();
					}
				});
			} else {
				libController.post(new Runnable() {
					public void run() {
						AlertDialog.Builder builder = new AlertDialog.Builder(libController.getContext());
						// This variant cannot be cancelled with back, so it closes only through
						// its OK button.
						builder.setMessage(msgForPost).setTitle(titleForPost).setIcon(android.R.drawable.ic_dialog_alert).setCancelable(false)
						.setNeutralButton(GenericConsts.RES_STRING_OK, null);

						AlertDialog alert = builder.create();
						alert.show();

						pw.dismiss();
					}
				});
			}
		} else pw.dismiss();
	}

}
