/* Stand-in for the Smart AdServer SDK, which can't be had here: the ad that was loaded. */
package com.smartadserver.android.library.model;

public class SASAdElement {
	public final int siteId;
	public final String pageId;
	public final int formatId;

	public SASAdElement(int siteId, String pageId, int formatId) {
		this.siteId = siteId;
		this.pageId = pageId;
		this.formatId = formatId;
	}
}
