/*
 * Checks ownership of the remove-ads product when it is constructed, and tells the listener to
 * hide the ads if the product is owned. PurchaseItem tries a purchase and either removes the ads
 * or shows a refusal toast. After dispose, PurchaseItem does nothing because the listener is gone.
 */
package com.lanrodex.androidvoicemail;

import android.app.Activity;
import android.widget.Toast;

import com.android.vending.billing.BillingService;

/**
 * The remove-ads purchase through the store's billing service. An owned product removes the ads
 * as soon as a screen is created.
 */
public class PurchaseHelper {

	static final String REMOVE_ADS = "com.appnrg.androidvoicemail.remove_ads";

	private Activity activity;
	private AndroidVoiceMailActivity listener;

	public PurchaseHelper(Activity activity, AndroidVoiceMailActivity listener) {
		this.activity = activity;
		this.listener = listener;
		if (BillingService.isOwned(REMOVE_ADS)) {
			listener.removeAds();
		}
	}

	public void PurchaseItem(String productId) {
		if (listener == null) {
			return;
		}
		if (BillingService.purchase(productId)) {
			listener.removeAds();
		} else {
			Toast.makeText(activity, R.string.purchase_refused, Toast.LENGTH_LONG).show();
		}
	}

	public void dispose() {
		activity = null;
		listener = null;
	}
}
