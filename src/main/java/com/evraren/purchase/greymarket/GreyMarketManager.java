/*
 * Holds a process-wide, in-memory list of Purchase objects reached through getInstance; adds and
 * reads are synchronized on the instance, and reads return a copy, so callers cannot change the
 * stored list.
 */
package com.evraren.purchase.greymarket;

import com.evraren.purchase.google.Purchase;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the purchases made outside the Play Store, for a later consume.
 */
public class GreyMarketManager {

	private static GreyMarketManager sInstance = null;
	private final List<Purchase> mConsumeData = new ArrayList<Purchase>();

	public static GreyMarketManager getInstance() {
		if (sInstance == null) {
			sInstance = new GreyMarketManager();
		}
		return sInstance;
	}

	public synchronized void addConsumeData(Purchase purchase) {
		mConsumeData.add(purchase);
	}

	public synchronized List<Purchase> getConsumeData() {
		return new ArrayList<Purchase>(mConsumeData);
	}
}
