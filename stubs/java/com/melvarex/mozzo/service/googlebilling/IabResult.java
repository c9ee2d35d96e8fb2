/* Stand-in for Google Play in-app billing, which can't be had here (see IabHelper): the result of
 * a billing call, 0 meaning success. */
package com.melvarex.mozzo.service.googlebilling;

public class IabResult {
	private final int response;
	private final String message;

	public IabResult(int response, String message) {
		this.response = response;
		this.message = message;
	}

	public int getResponse() {
		return response;
	}

	public boolean isSuccess() {
		return response == 0;
	}

	public boolean isFailure() {
		return !isSuccess();
	}

	@Override
	public String toString() {
		return "IabResult: " + message + " (response " + response + ")";
	}
}
