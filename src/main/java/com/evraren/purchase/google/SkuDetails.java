/*
 * Parses one product's JSON from the store into fixed fields and keeps the raw text for toString;
 * a missing key gives an empty string or zero through org.json's opt getters.
 */
package com.evraren.purchase.google;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A product's details as the store gives them.
 */
public class SkuDetails {

    private final String mItemType;
    private final String mSku;
    private final String mPrice;
    private final long mPriceAmountMicros;
    private final String mCurrency;
    private final String mJson;

    public SkuDetails(String itemType, String jsonSkuDetails) throws JSONException {
        mItemType = itemType;
        mJson = jsonSkuDetails;
        // The JSON is parsed once, here; the getters only return the stored values.
        JSONObject o = new JSONObject(mJson);
        mSku = o.optString("productId");
        mPrice = o.optString("price");
        mPriceAmountMicros = o.optLong("price_amount_micros");
        mCurrency = o.optString("price_currency_code");
    }

    public String getSku() {
        return mSku;
    }

    public String getType() {
        return mItemType;
    }

    public String getPrice() {
        return mPrice;
    }

    /**
     * Converts micro-units to whole currency units, so a price_amount_micros of 1990000 gives
     * 1.99; a missing amount gives 0.0.
     */
    public double getPriceDouble() {
        return mPriceAmountMicros / 1000000.0;
    }

    public String getCurrency() {
        return mCurrency;
    }

    @Override
    public String toString() {
        return mJson;
    }
}
