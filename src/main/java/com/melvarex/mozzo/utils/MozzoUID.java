package com.melvarex.mozzo.utils;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

/**
 * The device's ids sent to the content store: 0 the Android id, 1 the telephony id, 2 the Wi-Fi
 * MAC, 3 the hidden serial, 4 the serial; an id the device withholds is "".
 */
public class MozzoUID {
	/**
	 * Any which outside 0 to 4, a missing service and any exception all give "", so callers never
	 * get null.
	 */
	public static String get(Context context, int which) {
		String id = null;
		try {
			switch (which) {
			case 0:
				id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
				break;
			case 1:
				TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
				id = tm != null ? tm.getDeviceId() : null;
				break;
			case 2:
				WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
				WifiInfo info = wm != null ? wm.getConnectionInfo() : null;
				id = info != null ? info.getMacAddress() : null;
				break;
			case 3:
				// SystemProperties is not in the SDK, hence reflection; if it is absent or
				// refuses, the catch turns that into "".
				id = (String) Class.forName("android.os.SystemProperties").getMethod("get", String.class).invoke(null, "ro.serialno");
				break;
			case 4:
				id = Build.SERIAL;
				break;
			default:
				break;
			}
		} catch (Exception e) {
			id = null;
		}
		return id == null ? "" : id;
	}
}
