/* Stand-in for the Amazon in-app purchasing SDK, which can't be had here (see PurchasingManager). */
package com.amazon.inapp.purchasing;

public class GetUserIdResponse {
	public enum GetUserIdRequestStatus { SUCCESSFUL, FAILED }

	private final String requestId;
	private final String userId;

	public GetUserIdResponse(String requestId, String userId) {
		this.requestId = requestId;
		this.userId = userId;
	}

	public String getRequestId() {
		return requestId;
	}

	/**
	 * Always SUCCESSFUL in this stub; the SDK's answer can be FAILED.
	 */
	public GetUserIdRequestStatus getUserIdRequestStatus() {
		return GetUserIdRequestStatus.SUCCESSFUL;
	}

	public String getUserId() {
		return userId;
	}
}
