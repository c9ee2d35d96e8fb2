/* Stand-in for Google Play in-app billing, which can't be had here (see IabHelper): one purchase. */
package com.melvarex.mozzo.service.googlebilling;

public class Purchase {
	private final String sku;
	private final String orderId;
	private final String token;

	public Purchase(String sku, String orderId, String token) {
		this.sku = sku;
		this.orderId = orderId;
		this.token = token;
	}

	public String getSku() {
		return sku;
	}

	public String getOrderId() {
		return orderId;
	}

	public String getToken() {
		return token;
	}
}
