/*
 * Each call starts a new thread and a new DefaultHttpClient. The listener gets either a response
 * with error false, or null with error true. An HTTP error status is not treated as a failure
 * here, so the listener has to check the status itself.
 */
package com.melvarex.mozzo.utils;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;

/**
 * Sends a request on a thread of its own and hands the response, its entity buffered, to the
 * listener: on the UI thread when onUIThread is true, else on that thread.
 */
public class MozzoHttpClient {

	/**
	 * Milliseconds: 15 seconds, used both to connect and for each socket read.
	 */
	private static final int TIMEOUT = 15000;

	public static void sendRequest(final HttpUriRequest request, final MozzoResponseListener listener, final boolean onUIThread) {
		new Thread() {
			public void run() {
				HttpResponse response = null;
				boolean error = false;
				try {
					DefaultHttpClient client = new DefaultHttpClient();
					HttpConnectionParams.setConnectionTimeout(client.getParams(), TIMEOUT);
					HttpConnectionParams.setSoTimeout(client.getParams(), TIMEOUT);
					response = client.execute(request);
					if (response.getEntity() != null)
						response.setEntity(new BufferedHttpEntity(response.getEntity()));
				} catch (Exception e) {
					Log.e("MOZZO", "Request to " + request.getURI() + " failed", e);
					response = null;
					error = true;
				}
				final HttpResponse finalResponse = response;
				final boolean finalError = error;
				if (onUIThread) {
					// Uses a Handler on the main looper, so it works whether or not the calling
					// thread has a looper.
					new Handler(Looper.getMainLooper()).post(new Runnable() {
						public void run() {
							listener.onResponseReceived(finalResponse, finalError);
						}
					});
				} else {
					// Runs on the worker thread, so the listener must not touch views here.
					listener.onResponseReceived(finalResponse, finalError);
				}
			}
		}.start();
	}
}
