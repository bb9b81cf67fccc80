/*
 * Stand-in for the Play Store's billing service, which is not rebuilt. It answers unpaid: it owns
 * nothing, and a buy flow ends cancelled, unless its caller sets a product as paid; it signs what it
 * sells with the private key that its caller gives it. Its products are what its caller adds.
 * Bind it for com.android.vending.billing.InAppBillingService.BIND in package com.android.vending.
 */
package com.evraren.stubs;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import com.android.vending.billing.IInAppBillingService;

import java.security.PrivateKey;
import java.security.Signature;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Answers the billing calls from in-memory maps in this process, with no Play Store behind it.
 * Products, owned purchases and paid marks last only as long as this object. Where the Play Store
 * shows its own buy screen, a buy flow here ends only when the caller feeds the Intent from
 * answerLastBuy back as the activity result.
 */
public class BillingStore extends IInAppBillingService.Stub {

    public static final String ACTION_BUY = "com.android.vending.billing.BUY";
    private static final int OK = 0;
    private static final int USER_CANCELED = 1;
    private static final int ITEM_UNAVAILABLE = 4;
    private static final int ITEM_ALREADY_OWNED = 7;
    private static final int ITEM_NOT_OWNED = 8;

    private final Context mContext;
    private final PrivateKey mSigningKey;
    private final Map<String, Integer> mBillingSupported = new HashMap<String, Integer>();
    private final Map<String, String> mProducts = new LinkedHashMap<String, String>();
    private final Map<String, String[]> mOwned = new LinkedHashMap<String, String[]>();
    private final Set<String> mPaid = new HashSet<String>();
    private Intent mLastBuy = null;

    public BillingStore(Context context, PrivateKey signingKey) {
        mContext = context;
        mSigningKey = signingKey;
    }

    /** What isBillingSupported answers for "inapp" or "subs" (0 until set). */
    public synchronized void setBillingSupported(String type, int response) {
        mBillingSupported.put(type, response);
    }

    public synchronized void addProduct(String sku, String price, long priceMicros, String currency) throws JSONException {
        mProducts.put(sku, new JSONObject().put("productId", sku).put("type", "inapp").put("price", price)
                .put("price_amount_micros", priceMicros).put("price_currency_code", currency).toString());
    }

    /** The next buy flow of this product is paid. */
    public synchronized void setPaid(String sku) {
        mPaid.add(sku);
    }

    /** An owned purchase, as if bought before. */
    public synchronized void own(String sku, String developerPayload) throws Exception {
        JSONObject purchase = new JSONObject().put("orderId", "GPA." + UUID.randomUUID()).put("packageName", mContext.getPackageName())
                .put("productId", sku).put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
                .put("developerPayload", developerPayload).put("purchaseToken", UUID.randomUUID().toString());
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(mSigningKey);
        signer.update(purchase.toString().getBytes());
        mOwned.put(sku, new String[] { purchase.toString(), Base64.encodeToString(signer.sign(), Base64.NO_WRAP) });
    }

    /** The purchase is taken back, as after a refund. */
    public synchronized void refund(String sku) {
        mOwned.remove(sku);
    }

    public synchronized boolean owns(String sku) {
        return mOwned.containsKey(sku);
    }

    /**
     * What the store's buy screen gives back for the last buy flow: the signed purchase when its
     * product was set paid, else cancelled by the user.
     */
    public synchronized Intent answerLastBuy() throws Exception {
        String sku = mLastBuy.getStringExtra("sku");
        Intent result = new Intent();
        if (!mPaid.remove(sku)) {
            return result.putExtra("RESPONSE_CODE", USER_CANCELED);
        }
        own(sku, mLastBuy.getStringExtra("developerPayload"));
        return result.putExtra("RESPONSE_CODE", OK).putExtra("INAPP_PURCHASE_DATA", mOwned.get(sku)[0])
                .putExtra("INAPP_DATA_SIGNATURE", mOwned.get(sku)[1]);
    }

    /** The activity result code that goes with an answer. */
    public static int resultCode(Intent answer) {
        return answer.getIntExtra("RESPONSE_CODE", USER_CANCELED) == OK ? Activity.RESULT_OK : Activity.RESULT_CANCELED;
    }

    @Override
    public synchronized int isBillingSupported(int apiVersion, String packageName, String type) {
        Integer response = mBillingSupported.get(type);
        return response == null ? OK : response;
    }

    @Override
    public synchronized Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<String>();
        for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
            // Details come only for "inapp" and carry no title or description, unlike the Play
            // Store, which also answers for "subs" and includes both fields.
            if (mProducts.containsKey(sku) && "inapp".equals(type)) {
                details.add(mProducts.get(sku));
            }
        }
        Bundle answer = new Bundle();
        answer.putInt("RESPONSE_CODE", OK);
        answer.putStringArrayList("DETAILS_LIST", details);
        return answer;
    }

    @Override
    public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        Bundle answer = new Bundle();
        if (!mProducts.containsKey(sku)) {
            answer.putInt("RESPONSE_CODE", ITEM_UNAVAILABLE);
        } else if (mOwned.containsKey(sku)) {
            answer.putInt("RESPONSE_CODE", ITEM_ALREADY_OWNED);
        } else {
            mLastBuy = new Intent(ACTION_BUY).putExtra("sku", sku).putExtra("developerPayload", developerPayload);
            answer.putInt("RESPONSE_CODE", OK);
            answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(mContext, 0, mLastBuy,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }
        return answer;
    }

    @Override
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        ArrayList<String> data = new ArrayList<String>();
        ArrayList<String> signatures = new ArrayList<String>();
        if ("inapp".equals(type)) {
            for (String[] purchase : mOwned.values()) {
                data.add(purchase[0]);
                signatures.add(purchase[1]);
            }
        }
        Bundle answer = new Bundle();
        answer.putInt("RESPONSE_CODE", OK);
        // continuationToken is ignored, and the answer has no INAPP_PURCHASE_ITEM_LIST and no
        // INAPP_CONTINUATION_TOKEN, unlike the Play Store, which lists the owned SKUs and pages
        // long results.
        answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return answer;
    }

    @Override
    public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        for (Map.Entry<String, String[]> owned : mOwned.entrySet()) {
            if (owned.getValue()[0].contains("\"purchaseToken\":\"" + purchaseToken + "\"")) {
                mOwned.remove(owned.getKey());
                return OK;
            }
        }
        return ITEM_NOT_OWNED;
    }
}
