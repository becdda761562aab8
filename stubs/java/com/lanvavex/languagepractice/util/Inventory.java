package com.lanvavex.languagepractice.util;

import java.util.HashMap;
import java.util.Map;

/** Part of the billing stand-in (see IabHelper): the purchases owned, by SKU; it stays empty. */
public class Inventory {
	private final Map<String, Purchase> mPurchases = new HashMap<String, Purchase>();

	public Purchase getPurchase(String sku) {
		return mPurchases.get(sku);
	}
}
