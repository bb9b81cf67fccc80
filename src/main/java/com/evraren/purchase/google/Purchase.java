/*
 * Parses a purchase info JSON string into read-only fields and builds a Base64 receipt for the
 * server from them. The constructor reads the order id, SKU, time, state and token, and unwraps
 * the developer payload when it is a JSON wrapper. Two market values are kept: one for callers,
 * and one for the receipt with its own fallback. getOriginalJsonEx builds the receipt on its first
 * call and caches it, and getOriginalJson returns that receipt rather than the raw input.
 */
package com.evraren.purchase.google;

import com.evraren.internal.info.SelvasAppInfoClass;
import com.evraren.internal.info.SelvasUserInfoClass;
import com.evraren.internal.util.Base64;
import com.evraren.purchase.SelvasPayment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Purchase {
    public static final String GAME = "game";
    public static final String HUB = "hub";
    public static final String CHANNEL = "channel";
    public static final String T_ID = "tId";
    private final String mItemType;
    private final String mOrderId;
    private final String mPackageName;
    private final String mSku;
    private final long mPurchaseTime;
    private final int mPurchaseState;
    private final String mGameDeveloperPayload;
    private final String mOriginalDeveloperPayload;
    private final String mGameProductId;
    private final String mToken;
    private final String mOriginalJson;
    private final String mMarketType;
    private final String mReceiptMarketType;
    private final String mSignature;
    private final String mTid;
    private final String mChannel;
    private String mSelvasReceiptDataEx;

    public Purchase(String itemType, String jsonPurchaseInfo, String signature) throws JSONException {
        mOriginalJson = jsonPurchaseInfo;
        JSONObject o = new JSONObject(mOriginalJson);
        mOrderId = o.optString("orderId");
        mPackageName = o.optString("packageName");
        mSku = o.optString("productId");
        mPurchaseTime = o.optLong("purchaseTime");
        mPurchaseState = o.optInt("purchaseState");
        // Prefers "token", then "purchaseToken", and gives an empty string if neither is present.
        mToken = o.optString("token", o.optString("purchaseToken"));

        // With no "market" key, getMarket gives this fixed default, while the receipt market below
        // falls back to the app's configured store type.
        mMarketType = o.optString("market","GooglePlayStore_IAP");

		mReceiptMarketType = o.optString("market",SelvasAppInfoClass.getInstance().getStoreType());

        mOriginalDeveloperPayload = o.optString("developerPayload");
        // The payload may be a JSON wrapper holding the transaction id, hub product id, game payload and channel
        if (mOriginalDeveloperPayload != null && !mOriginalDeveloperPayload.isEmpty()) {
            JSONObject developerPayload = null;
            try {
                developerPayload = new JSONObject(mOriginalDeveloperPayload);
            } catch (JSONException e) {
            }
            // A payload that is not JSON, such as "abc", leaves the transaction id, hub id and
            // channel null and keeps "abc" as the game payload.
            if (developerPayload != null) {
                mTid = developerPayload.optString(T_ID, null);
                mGameProductId = developerPayload.optString(HUB, null);
                // If the wrapper has no "game" key this is an empty string, while the other three
                // lookups give null.
                mGameDeveloperPayload = developerPayload.optString(GAME);
                mChannel = developerPayload.optString(CHANNEL, null);
            } else {
                mTid = null;
                mGameProductId = null;
                mGameDeveloperPayload = mOriginalDeveloperPayload;
                mChannel = null;
            }
        } else {
            mTid = null;
            mGameProductId = null;
            mGameDeveloperPayload = mOriginalDeveloperPayload;
            mChannel = null;
        }
        mItemType = itemType;
        mSignature = signature;
    }

    public String getItemType() {
        return mItemType;
    }

    public String getOrderId() {
        return mOrderId;
    }

    public String getPackageName() {
        return mPackageName;
    }

    public String getSku() {
        return mSku;
    }

    public long getPurchaseTime() {
        return mPurchaseTime;
    }

    public int getPurchaseState() {
        return mPurchaseState;
    }

    public String getDeveloperPayload() {
        return mGameDeveloperPayload;
    }

    public String getOriginalDeveloperPayload() {
        return mOriginalDeveloperPayload;
    }

    public String getToken() {
        return mToken;
    }

    public String getOriginalGoogleJson() {
        return mOriginalJson;
    }

    public String getSignature() {
        return mSignature;
    }

    public String getMarket() {
        return mMarketType;
    }

    public String getOriginalJson() {
        // Returns the Base64 receipt; the raw purchase JSON comes from getOriginalGoogleJson or
        // toString.
        return getOriginalJsonEx();
    }

    public String getChannel() {
        return mChannel;
    }

    public String getOriginalJsonEx() {
        // Built once, so the client id, user id, amount and currency are read on the first call
        // and later changes to them are not picked up.
        if (mSelvasReceiptDataEx == null) {
            JSONObject o = new JSONObject();
            try {
                o.put("client_id", SelvasAppInfoClass.getInstance().getGameClientId());
                o.put("account_sp_id", SelvasUserInfoClass.getInstance().getUserId());
                // A null channel makes org.json drop the key instead of storing null.
                o.put(Purchase.CHANNEL, mChannel);

                JSONArray products = new JSONArray();
                JSONObject product = new JSONObject();
                product.put("order_id", mOrderId);
                product.put("market_product_id", mSku);
                product.put("game_product_id", getGameProductId());
                product.put("amount", SelvasPayment.INSTANCE.getAmount(mSku));
                product.put("currency", SelvasPayment.INSTANCE.getCurrency(mSku));

                products.put(product);
                o.put("products", products);
                o.put("receiptData", mOriginalJson);
				o.put("market", mReceiptMarketType);

            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Encodes the bytes of the JSON text, so the server gets the whole receipt object as a
            // single Base64 string.
            mSelvasReceiptDataEx = Base64.encode(o.toString().getBytes());
        }

        return mSelvasReceiptDataEx;
    }

    public String getGameProductId() {
        // A payload of {"hub":"gem_100"} gives "gem_100"; without a hub id the market SKU is used.
        return mGameProductId != null ? mGameProductId : mSku;
    }

    public String getTransactionId() {
        return mTid;
    }

    @Override
    public String toString() {
        return mOriginalJson;
    }
}
