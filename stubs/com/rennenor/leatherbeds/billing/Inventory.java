// Stand-in for Google Play in-app billing: what the store answered to an inventory query (the purchases owned).
package com.rennenor.leatherbeds.billing;

import java.util.Map;

public class Inventory {
	private final Map<String, Purchase> purchases;

	Inventory(Map<String, Purchase> purchases) {
		this.purchases = purchases;
	}

	/** The stand-in store lists no products: callers show the server's price. */
	public SkuDetails getSkuDetails(String sku) {
		return null;
	}

	public Purchase getPurchase(String sku) {
		return purchases.get(sku);
	}
}
