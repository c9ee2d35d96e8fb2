/* Stand-in for the AT Internet (XiTi) analytics SDK, which can't be had here: it only keeps the
 * site that ATParams tags name in the log. */
package com.at;

import android.content.Context;

public class ATTag {
	static String site = "";

	public static void init(Context context, String subDomain, String siteId, String extra) {
		site = subDomain + "/" + siteId;
	}
}
