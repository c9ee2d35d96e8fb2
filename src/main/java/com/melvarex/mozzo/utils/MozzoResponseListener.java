package com.melvarex.mozzo.utils;

import org.apache.http.HttpResponse;

/**
 * Check error first: when it is true, response is null.
 */
public interface MozzoResponseListener {
	/** response is null when error is true: the request could not be made. */
	public void onResponseReceived(HttpResponse response, boolean error);
}
