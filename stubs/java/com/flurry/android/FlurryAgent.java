/* Stand-in for the Flurry analytics SDK, which can't be had here: sessions and events go to the
 * log. */
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public class FlurryAgent {
	public static void onStartSession(Context context, String apiKey) {
		Log.i("Flurry", "session start");
	}

	public static void onEndSession(Context context) {
		Log.i("Flurry", "session end");
	}

	public static void logEvent(String event) {
		Log.i("Flurry", event);
	}

	public static void logEvent(String event, Map<String, String> parameters, boolean timed) {
		Log.i("Flurry", event + " " + parameters);
	}

	public static void onEvent(String event, Map<String, String> parameters) {
		Log.i("Flurry", event + " " + parameters);
	}
}
