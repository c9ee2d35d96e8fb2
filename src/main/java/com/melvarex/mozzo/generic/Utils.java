/*
 * Checks whether a network is connected and converts dip sizes to pixels.
 */
package com.melvarex.mozzo.generic;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class Utils {

	public static boolean isNetworkOnline(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
		// Only an active network in the connected state counts; a missing connectivity service
		// counts as offline.
		return info != null && info.isConnected();
	}

	public static int convertDIPToDeviceMeasurement(Context context, int dip) {
		// Adding 0.5 before truncating rounds: 3 dip at density 1.5 gives 4.5 + 0.5, which becomes
		// 5.
		return (int) (dip * context.getResources().getDisplayMetrics().density + 0.5f);
	}
}
