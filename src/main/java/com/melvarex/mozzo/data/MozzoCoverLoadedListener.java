/*
 * Callback told when an issue's cover fetch ends, including when the server had none.
 */
package com.melvarex.mozzo.data;

public interface MozzoCoverLoadedListener {
	public void coverLoaded(MozzoIssue issue);
}
