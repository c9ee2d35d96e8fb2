/*
 * Fetches the app's parameter JSON from a web service on a background thread and caches the raw
 * text in SharedPreferences. On the UI thread it parses that JSON into static settings on
 * GenericConsts and MozzoConsts, then notifies a listener. A failed fetch returns null, and
 * onPostExecute then falls back to the last cached copy. setAppParametersLoaderCallback must be
 * called before execute, because onPostExecute reads the weak reference without checking whether
 * it was ever set. If the listener has been garbage-collected by then, parsing is skipped, but the
 * fresh text is already cached.
 */
package com.melvarex.mozzo.generic;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.melvarex.mozzo.MozzoConsts;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class AppParametersLoader extends AsyncTask<Void, Void, String> {

    /**
     * onAppParametersLoaded receives the raw JSON text, fresh or cached, only after every static
     * field below has been assigned; onAppParametersError means there was no usable text or it
     * failed to parse.
     */
    public static interface AppParametersLoaderCallback {
        public void onAppParametersLoaded(String appParametersJSONString);
        public void onAppParametersError();
    }

    private Context ctx;
    private SharedPreferences sharedPreferences;
    /**
     * Held weakly so a pending task does not keep the listener, often a screen, alive.
     */
    private WeakReference<AppParametersLoaderCallback> appParametersLoaderCallbackWeakReference;

    public AppParametersLoader(Context ctx) {
        this.ctx = ctx;
        // The "AppParameters" key in this store is written only by doInBackground and read back by
        // onPostExecute as the fallback copy.
        this.sharedPreferences = ctx.getApplicationContext().getSharedPreferences("AppParametersPreferences",Context.MODE_PRIVATE);
    }

    public void setAppParametersLoaderCallback(AppParametersLoaderCallback appParametersLoaderCallback) {
        this.appParametersLoaderCallbackWeakReference = new WeakReference<AppParametersLoaderCallback>(appParametersLoaderCallback);
    }


	@Override
	protected String doInBackground(Void... p) {
		// retrieve the app parameters from WS

		HttpURLConnection urlConnection = null;
		BufferedReader reader = null;

		try {
			URL url = new URL(GenericConsts.FCCONTENTSTORE
                    + "fetchAppParams.php?AppID=" + GenericConsts.APP_ID);
			urlConnection = (HttpURLConnection) url.openConnection();
			urlConnection.setRequestMethod("GET");
			// A read that stalls for 15 seconds throws an IOException, which ends in the null
			// fallback path.
			urlConnection.setReadTimeout(15000);
			urlConnection.connect();

			// Read the input stream into a String
			InputStream inputStream = urlConnection.getInputStream();
			reader = new BufferedReader(new InputStreamReader(inputStream));

			StringBuilder buffer = new StringBuilder();

			String line = null;
			while ((line = reader.readLine()) != null) {
				// Every line gets "\n" back, so the cached text ends in a newline; JSONObject
				// accepts the trailing whitespace.
				buffer.append(line + "\n");
			}

			// getInputStream already throws for error statuses of 400 and above, so this check
			// rejects the remaining non-200 codes after the body has been read.
			int responseCode = urlConnection.getResponseCode();

			if(responseCode != 200) {
				return null;
			}

			// Only a 200 body overwrites the cache, so a failed fetch keeps the previous copy.
			// commit writes synchronously, which is acceptable here on the background thread.
			this.sharedPreferences.edit().putString("AppParameters", buffer.toString()).commit();

			return buffer.toString();

		} catch (IOException e) {
			e.printStackTrace();
            return null;
		} finally {
			// Runs on every exit, including the early return for a non-200 code, so the reader and
			// the connection are always released.
			if (reader != null) {
				try {
					reader.close();
				} catch (final IOException e) {
					e.printStackTrace();
				}
			}
			if (urlConnection != null) {
				urlConnection.disconnect();
				urlConnection = null;
			}
		}

	}
	
	/**
	 * Runs on the UI thread, so all the static settings below are written on that thread.
	 */
	@Override
	protected void onPostExecute(String appParametersString) {

		// no callback left to notify, exit
        if(this.appParametersLoaderCallbackWeakReference.get() == null) {
			return;
		}

        JSONObject jObject;

		if(appParametersString == null) {
			// The error callback fires only when there is no cached copy either; otherwise
			// onAppParametersLoaded follows with that cached text.
			appParametersString = this.sharedPreferences.getString("AppParameters", "");
			if (TextUtils.equals(appParametersString, ""))
				this.appParametersLoaderCallbackWeakReference.get().onAppParametersError();
		}

		if (!TextUtils.equals(appParametersString, "")) {

			try {
				jObject = new JSONObject(appParametersString);
			} catch(Exception e) {
				e.printStackTrace();
				// A parse failure reports the error and returns before any static field is
				// touched, so the previous settings stay in place.
				this.appParametersLoaderCallbackWeakReference.get().onAppParametersError();
				return;
			}

            String leftButton = null;
            String rightButton = null;
            // The button names are string-resource names: an empty value falls back to a default
            // name, for example "" becomes "issuesButton", whose resource text then goes into
            // PERIODICS.
            try {
                leftButton = jObject.getString("leftButtonName");
                if(TextUtils.equals(leftButton, "")) {
                    leftButton = "issuesButton";
                }
                rightButton = jObject.getString("rightButtonName");
                if(TextUtils.equals(rightButton, "")) {
                    rightButton = "occasionalsButton";
                }
            } catch(JSONException e){
                e.printStackTrace();
                leftButton = "issuesButton";
                rightButton = "occasionalsButton";
            } finally {
                // getIdentifier returns 0 for an unknown name, and getString then throws; the
                // catch leaves PERIODICS and SPECIALS unchanged, and a failed left lookup also
                // skips the right one.
                try {
                    String packageName = ctx.getPackageName();
                    int leftIdentifier = ctx.getResources().getIdentifier(leftButton, "string", packageName);
                    GenericConsts.PERIODICS = ctx.getString(leftIdentifier);
                    int rightIdentifier = ctx.getResources().getIdentifier(rightButton, "string", packageName);
                    GenericConsts.SPECIALS = ctx.getString(rightIdentifier);
                } catch (Exception ex) {ex.printStackTrace();}

            }

            // Each setting is read in its own try, so a missing key resets only that setting to
            // "", 0 or false.
            try {
                MozzoConsts.kewegoKey = jObject.getString("kewego_key");
            } catch (org.json.JSONException e) {
                MozzoConsts.kewegoKey = "";
            }

			try {
				MozzoConsts.FLURRY_APP_KEY = jObject.getString("FlurryKeyAndroid");
				Log.e("FlurryKeyAndroid", MozzoConsts.FLURRY_APP_KEY);
			} catch (org.json.JSONException e) {
				MozzoConsts.FLURRY_APP_KEY = "";
			}

			try {
				GenericConsts.DOMAIN = jObject.getString("HTTPDomain");
				GenericConsts.DOMAINIA = GenericConsts.DOMAIN;
				Log.e("HTTP Domain", GenericConsts.DOMAIN);
			} catch (org.json.JSONException e) {
				GenericConsts.DOMAIN = "";
				GenericConsts.DOMAINIA = "";
			}

			try {
				// Both subscription values share one try, so if only SubscriptionType is missing,
				// the already-assigned URL value is also reset to "".
				GenericConsts.URL_SUBSCRIPTION_TYPE = jObject.getString("URL_SubscriptionType");
				GenericConsts.SUBSCRIPTION_TYPE = jObject.getString("SubscriptionType");
			} catch (org.json.JSONException e) {
				Log.e("JSON ERROR", e.getMessage());
				GenericConsts.URL_SUBSCRIPTION_TYPE = "";
				GenericConsts.SUBSCRIPTION_TYPE = "";
			}

			try {
				GenericConsts.PUSH_ID = jObject
						.getString("AndroidPushKey");
			} catch (org.json.JSONException e) {
				GenericConsts.PUSH_ID = "";
			}

			// XITI
			if (GenericConsts.ACTIVATE_AMAZON) {
				try {
					MozzoConsts.XiTiSubDomain_Amazon = jObject
							.getString("XiTiSubDomain_Amazon");
					MozzoConsts.XiTiSiteID_Amazon = jObject
							.getString("XiTiSiteID_Amazon");
					MozzoConsts.XITI_IS_ACTIVATED = true;
				} catch (org.json.JSONException e) {
					MozzoConsts.XiTiSiteID_Amazon = "";
					MozzoConsts.XiTiSubDomain_Amazon = "";
					MozzoConsts.XITI_IS_ACTIVATED = false;
				}
			} else {
				try {
					MozzoConsts.XiTiSubDomain_Android = jObject
							.getString("XiTiSubDomain_Android");
					MozzoConsts.XiTiSiteID_Android = jObject
							.getString("XiTiSiteID_Android");
					MozzoConsts.XITI_IS_ACTIVATED = true;
				} catch (org.json.JSONException e) {
					MozzoConsts.XiTiSiteID_Android = "";
					MozzoConsts.XiTiSubDomain_Android = "";
					MozzoConsts.XITI_IS_ACTIVATED = false;
				}
			}

			// MEDIAMETRIE
			try {
				GenericConsts.urlMediametrie_Android = jObject
						.getString("urlMediametrie_Android");
			} catch (org.json.JSONException e) {
				GenericConsts.urlMediametrie_Android = "";
			}

			// OJD
			try {
				GenericConsts.OJD_URL_Android = jObject
						.getString("OJD_URL_ANDROID");
			} catch (org.json.JSONException e) {
				GenericConsts.OJD_URL_Android = "";
			}

			if (GenericConsts.ACTIVATE_AMAZON) {
				try {
					GenericConsts.OJD_URL_Amazon = jObject
							.getString("OJD_URL_AMAZON");
				} catch (org.json.JSONException e) {
					GenericConsts.OJD_URL_Amazon = "";
				}
			}

			try {
				// getInt accepts a number or a numeric string; a missing or non-numeric value
				// gives 0.
				GenericConsts.NUMBER_OF_APP_RESTARTS_BEFORE_POPUP = jObject
						.getInt("numberDelayBeforePopup");
			} catch (org.json.JSONException e) {
				GenericConsts.NUMBER_OF_APP_RESTARTS_BEFORE_POPUP = 0;
			}

			try {
				// A missing or non-numeric value resets it to 0.
				GenericConsts.KIOSQUE_HOME_BUTTON_IS_HIDDEN = Integer
						.parseInt(jObject.getString("HomeButtonDisplay"));
			} catch (org.json.JSONException | NumberFormatException e) {
				GenericConsts.KIOSQUE_HOME_BUTTON_IS_HIDDEN = 0;
			}

            try {
                // The flag is true only when the value reads exactly "1"; getString also turns a
                // numeric 1 into "1".
                GenericConsts.LAUNCH_KIOSQUE_AT_STARTUP = jObject.getString(
                        "LAUNCH_KIOSQUE_AT_START").equals("1");
            } catch (org.json.JSONException e) {
                GenericConsts.LAUNCH_KIOSQUE_AT_STARTUP = false;
            }

            try {
                GenericConsts.ANONYMOUS_LOGIN_FOR_KIOSQUE = jObject.getString(
                        "ANONYMOUS_LOGIN_FOR_KIOSQUE").equals("1");
            } catch (org.json.JSONException e) {
                GenericConsts.ANONYMOUS_LOGIN_FOR_KIOSQUE = false;
            }

            if (GenericConsts.ACTIVATE_AMAZON) {
                try {
                    GenericConsts.RATE_APP_URL_AMAZON = jObject
                            .getString("rateAppIDUrlAmazon");
                } catch (org.json.JSONException e) {
                    GenericConsts.RATE_APP_URL_AMAZON = "";
                }
            } else {
                try {
                    GenericConsts.RATE_APP_URL_ANDROID = jObject
                            .getString("rateAppIDUrlAndroid");
                } catch (org.json.JSONException e) {
                    GenericConsts.RATE_APP_URL_ANDROID = "";
                }
            }

            // send the result
            this.appParametersLoaderCallbackWeakReference.get().onAppParametersLoaded(appParametersString);
		}
	}
	
}
