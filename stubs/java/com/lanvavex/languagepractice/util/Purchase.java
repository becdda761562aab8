package com.lanvavex.languagepractice.util;

/** Part of the billing stand-in (see IabHelper): one purchase; the stand-in itself makes none. */
public class Purchase {
	private final String mSku;
	private final String mOrderId;
	private final String mDeveloperPayload;

	public Purchase(String sku, String orderId, String developerPayload) {
		mSku = sku;
		mOrderId = orderId;
		mDeveloperPayload = developerPayload;
	}

	public String getSku() {
		return mSku;
	}

	public String getOrderId() {
		return mOrderId;
	}

	public String getDeveloperPayload() {
		return mDeveloperPayload;
	}
}
