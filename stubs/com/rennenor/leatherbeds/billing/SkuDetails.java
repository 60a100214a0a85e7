// Stand-in for Google Play in-app billing: a product's details in the store (only its price is read).
package com.rennenor.leatherbeds.billing;

public class SkuDetails {
	private final String price;

	SkuDetails(String price) {
		this.price = price;
	}

	public String getPrice() {
		return price;
	}
}
