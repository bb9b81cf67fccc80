/*
 * Holds products to consume with a paid flag, in first-added order; adding an id again updates its
 * flag without moving it.
 */
package com.evraren.purchase.google;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The products that a game consumes at once, each marked paid or free.
 */
public class SelvasConsumeClass {

    private final Map<String, Boolean> mProducts = new LinkedHashMap<String, Boolean>();

    public void addProduct(String productId, boolean isPaidItem) {
        mProducts.put(productId, isPaidItem);
    }

    public ArrayList<String> getSkus() {
        return new ArrayList<String>(mProducts.keySet());
    }

    public Boolean getIsPaidItem(String productId) {
        // Null for an id never added, so unboxing it straight to boolean would throw.
        return mProducts.get(productId);
    }

    @Override
    public String toString() {
        return mProducts.toString();
    }
}
