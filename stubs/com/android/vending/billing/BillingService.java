/*
 * Stand-in for the store's billing service, which can't be had here. It answers unpaid: nothing is
 * owned and every purchase is refused, until a test's own call to setOwned marks a product owned.
 */
package com.android.vending.billing;

import java.util.HashSet;
import java.util.Set;

public final class BillingService {

	private static final Set<String> ownedProducts = new HashSet<String>();

	private BillingService() {
	}

	public static synchronized boolean isOwned(String productId) {
		return ownedProducts.contains(productId);
	}

	/** Unpaid: a purchase goes through only for a product that is owned already. */
	public static synchronized boolean purchase(String productId) {
		return ownedProducts.contains(productId);
	}

	/** For tests only. */
	public static synchronized void setOwned(String productId, boolean owned) {
		if (owned) {
			ownedProducts.add(productId);
		} else {
			ownedProducts.remove(productId);
		}
	}
}
