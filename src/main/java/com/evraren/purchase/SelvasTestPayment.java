package com.evraren.purchase;

import android.app.Activity;

import com.evraren.api.Selvas.SelvasResponseListener;
import com.evraren.api.SelvasString;
import com.evraren.internal.util.Util;
import com.evraren.purchase.google.IabResult;
import com.evraren.purchase.google.SelvasConsumeClass;
import com.evraren.purchase.google.SelvasIabHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The SDK's test mode: it touches no store and answers as a store that owns nothing would. A
 * purchase ends cancelled, and a consume finds nothing to consume, each reported as the store path
 * reports it.
 */
public class SelvasTestPayment {

	private static SelvasTestPayment sInstance = null;

	public static SelvasTestPayment getInstance() {
		if (sInstance == null) {
			sInstance = new SelvasTestPayment();
		}
		return sInstance;
	}

	public void testIabQueryInventory(SelvasResponseListener listener) {
		JSONObject retJson = new JSONObject();
		JSONObject resultJson = new JSONObject();
		try {
			resultJson.put("purchase", new JSONArray());
			resultJson.put("skuinfo", new JSONArray());
			retJson.put("result", resultJson);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		listener.onSuccess(200, 1000, retJson);
	}

	public void testIabPurchaseProduct(Activity activity, String hubProductId, String tId, String payload,
			SelvasResponseListener listener) {
		SelvasPayment.INSTANCE.dispatchSelvasIabError(new IabResult(SelvasIabHelper.BILLING_RESPONSE_RESULT_USER_CANCELED, null), listener);
	}

	public void testIabConsumeProduct(String productId, SelvasResponseListener listener) {
		Util.sendInvalidParameterCallback(listener);
	}

	public void testIabConsumeProducts(SelvasConsumeClass consumeClass, SelvasResponseListener listener) {
		SelvasPayment.INSTANCE.dispatchSelvasIabError(new IabResult(SelvasIabHelper.BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED, SelvasString.getString(9)), listener);
	}
}
