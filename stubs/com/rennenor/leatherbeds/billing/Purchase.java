// Stand-in for Google Play in-app billing: a purchase the stand-in store holds (made only by IabHelper.ownForTest).
package com.rennenor.leatherbeds.billing;

public class Purchase {
	private final String itemType, sku, orderId, token;
	private final long purchaseTime = System.currentTimeMillis();

	Purchase(String itemType, String sku) {
		this.itemType = itemType;
		this.sku = sku;
		orderId = "test." + sku;
		token = "token." + sku;
	}

	/** What SubscriptionScreen sends to the server. */
	public String toString() {
		return "{\"itemType\":\"" + itemType + "\",\"productId\":\"" + sku + "\",\"orderId\":\"" + orderId
				+ "\",\"purchaseTime\":" + purchaseTime + ",\"purchaseToken\":\"" + token + "\"}";
	}
}
