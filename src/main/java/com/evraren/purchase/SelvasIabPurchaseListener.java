/*
 * Receives a billing result together with the purchase it concerns.
 */
package com.evraren.purchase;

import com.evraren.purchase.google.IabResult;
import com.evraren.purchase.google.Purchase;

public interface SelvasIabPurchaseListener {
	void onSelvasIabPurchase(IabResult result, Purchase purchase);
}
