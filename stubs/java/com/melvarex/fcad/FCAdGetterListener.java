/* Stand-in for the FCAd interstitial SDK, which can't be had here (see FCAd). */
package com.melvarex.fcad;

public interface FCAdGetterListener {
	public void onJSONReceived(String data);
	public void onError();
}
