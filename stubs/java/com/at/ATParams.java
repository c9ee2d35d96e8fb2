/* Stand-in for the AT Internet (XiTi) analytics SDK, which can't be had here: it logs the page
 * tags the app sends instead of sending them. */
package com.at;

import android.util.Log;

public class ATParams {
	private String page;

	public void setPage(String page) {
		this.page = page;
	}

	public void xt_sendTag() {
		Log.i("ATTag", "page tag " + page + " for site " + ATTag.site);
	}
}
