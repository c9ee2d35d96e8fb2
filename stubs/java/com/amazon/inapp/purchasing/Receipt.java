/* Stand-in for the Amazon in-app purchasing SDK, which can't be had here (see PurchasingManager). */
package com.amazon.inapp.purchasing;

public class Receipt {
	public enum ItemType { CONSUMABLE, ENTITLED, SUBSCRIPTION }

	private final String sku;
	private final ItemType itemType;
	private final String purchaseToken;

	public Receipt(String sku, ItemType itemType, String purchaseToken) {
		this.sku = sku;
		this.itemType = itemType;
		this.purchaseToken = purchaseToken;
	}

	public String getSku() {
		return sku;
	}

	public ItemType getItemType() {
		return itemType;
	}

	public String getSubscriptionPeriod() {
		return null;
	}

	public String getPurchaseToken() {
		return purchaseToken;
	}
}
