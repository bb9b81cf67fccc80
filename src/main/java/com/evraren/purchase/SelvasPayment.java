/*
 * Wraps an in-app billing helper behind an enum singleton that sets up billing, queries owned
 * purchases and product details, launches purchases and consumes them, and reports each stage to a
 * statistics logger and a transaction server. A caller is expected to run iabInit first, then
 * iabQueryInventory so that mInventory holds product details and pending purchases, and only then
 * purchase or consume. The helper, the inventory, the test-mode flag and the pending purchase
 * listener are state shared by all these calls. A purchase finishes asynchronously:
 * iabPurchaseProduct registers a server transaction, stores the caller's listener and starts
 * SelvasPurchaseActivity, and the stored listener is answered later by mSelvasIabPurchaseListener.
 * Results reach callers as (statusCode, errorCode, JSON) callbacks, and the success callbacks in
 * this class pass 1000.
 */
package com.evraren.purchase;

import android.app.Activity;
import android.content.Intent;

import com.evraren.api.Constants;
import com.evraren.api.Selvas.SelvasResponseListener;
import com.evraren.api.SelvasString;
import com.evraren.internal.context.InternalContext;
import com.evraren.internal.info.SelvasAppInfoClass;
import com.evraren.internal.info.SelvasUserInfoClass;
import com.evraren.internal.request.BaseRequest;
import com.evraren.internal.request.RequestHandler;
import com.evraren.internal.request.ResponseListener;
import com.evraren.internal.statisticsLog.v2.SelvasStatisticsV2;
import com.evraren.internal.statisticsLog.v2.SelvasStatisticsV2Constants;
import com.evraren.internal.statisticsLog.v2.SelvasStatisticsV2Custom;
import com.evraren.internal.statisticsLog.v2.SelvasStatisticsV2Log;
import com.evraren.internal.util.DeviceUtils;
import com.evraren.internal.util.SelvasLog;
import com.evraren.internal.util.Util;
import com.evraren.purchase.google.IabException;
import com.evraren.purchase.google.IabResult;
import com.evraren.purchase.google.Inventory;
import com.evraren.purchase.google.Purchase;
import com.evraren.purchase.google.SelvasConsumeClass;
import com.evraren.purchase.google.SelvasIabHelper;
import com.evraren.purchase.google.SkuDetails;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * An enum with one constant gives one process-wide instance, so every caller of INSTANCE shares
 * the state below.
 */
public enum SelvasPayment {
	INSTANCE;

	private static final String TAG = "SelvasPayment";

	/**
	 * Set only by iabInit. When true, init succeeds at once, and query, consume and purchase are
	 * forwarded to SelvasTestPayment instead of the billing helper.
	 */
	private boolean mIsPurchaseTestMode = false;
	/**
	 * Created in iabInit. It is set back to null by iabUnbindService and whenever a helper call
	 * throws; after that, query, consume and purchase report error 951 until iabInit runs again.
	 */
	private SelvasIabHelper mSelvasIabHelper = null;
	/**
	 * Replaced by each successful inventory query. A purchase success adds to it and a consume
	 * success erases from it, so it tracks purchases not yet consumed. It stays null until the
	 * first query, and while it is null consume and purchase are blocked.
	 */
	private Inventory mInventory;
	/**
	 * Listener of the one purchase in flight. It is set just before the purchase activity starts
	 * and cleared after its single callback, so a new purchase overwrites an unfinished one.
	 */
	private SelvasResponseListener mPurchaseListener = null;

	/**
	 * Logs a START statistics event for a purchase attempt. The hub product is the target, the
	 * channel product id goes in the payload, and the server transaction id is attached. A JSON
	 * failure only prints the trace and sends nothing.
	 */
	public static void sendPurchaseStart(String hubProductId, String channelProductId, String tId) {
		try {
			JSONObject payload = new JSONObject();
			payload.put("market_product_id", channelProductId);

			SelvasStatisticsV2Log statLog = new SelvasStatisticsV2Log.Builder(SelvasStatisticsV2Constants.StatisticsV2Purchase.START)
			.setTarget(hubProductId).setPayload(payload).setTransactionId(tId).build();

			SelvasStatisticsV2.getInstance().sendLog(statLog);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Logs a PURCHASE event like sendPurchaseStart, but also carries the product price as the
	 * event value; it is called after the billing flow reports success.
	 */
	public static void sendPurchase(String hubProductId, String channelProductId, String price, String tId) {
		try {
			JSONObject payload = new JSONObject();
			payload.put("market_product_id", channelProductId);

			SelvasStatisticsV2Log statLog = new SelvasStatisticsV2Log.Builder(SelvasStatisticsV2Constants.StatisticsV2Purchase.PURCHASE)
			.setTarget(hubProductId).setValue(price).setPayload(payload).setTransactionId(tId).build();

			SelvasStatisticsV2.getInstance().sendLog(statLog);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Logs an END event after a consume, and skips it entirely when the channel product id is null
	 * or empty. isPaidItem is dereferenced, so it must be non-null.
	 */
	public static void sendPurchaseEnd(Boolean isPaidItem, String channelProductId, String hubProductId, String tId) {

		if(channelProductId == null || channelProductId.isEmpty()){
			return;
		}

		try {

			JSONObject payload = new JSONObject();
			payload.put("market_product_id", channelProductId);

			SelvasStatisticsV2Log statLog = new SelvasStatisticsV2Log.Builder(SelvasStatisticsV2Constants.StatisticsV2Purchase.END)
			.setTarget(hubProductId).setMethod(String.valueOf(isPaidItem.compareTo(Boolean.FALSE))).setPayload(payload).setTransactionId(tId).build();

			SelvasStatisticsV2.getInstance().sendLog(statLog);
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Logs a RECOVERY event for a purchase found still unconsumed during an inventory query, with
	 * the order id as the event value.
	 */
	public static void sendPurchaseRecovery(String channelProductId, String hubProductId, String orderId, String tId) {
		try {
			JSONObject payload = new JSONObject();
			payload.put("market_product_id", channelProductId);

			SelvasStatisticsV2Log statLog = new SelvasStatisticsV2Log.Builder(SelvasStatisticsV2Constants.StatisticsV2Purchase.RECOVERY)
			.setTarget(hubProductId).setValue(orderId).setPayload(payload).setTransactionId(tId).build();

			SelvasStatisticsV2.getInstance().sendLog(statLog);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Posts a receipt JSON string to the receipt endpoint without attaching a token and hands the
	 * raw response to the caller's listener. If building the request JSON fails, no request is
	 * sent and the listener is never called.
	 */
	public static void registerReceipt(final String receiptJson, final ResponseListener listener) {
		try {
			JSONObject json = new JSONObject();
			JSONObject args = new JSONObject();
			args.put("receiptData", receiptJson);
			json.put("argument", args);
			json.put("method", "POST");
			json.put("object",  Constants.ApiURL.REGISTER_RECEIPT_URL);
			json.put("isAttachToken", false);

			RequestHandler.getInstance().request(json, listener);
		} catch (JSONException e) {
		}
	}

	/**
	 * Requests stored receipts for the current game client and user, passing productIds as one
	 * string. As with registerReceipt, the listener gets the raw response, and a JSON build
	 * failure leaves it uncalled.
	 */
	public static void getReceipt(final String productIds, final ResponseListener listener) {

		try{
			JSONObject json = new JSONObject();
			JSONObject args = new JSONObject();
			args.put("client_id", SelvasAppInfoClass.getInstance().getGameClientId());
			args.put("account_sp_id", SelvasUserInfoClass.getInstance().getUserId());
			args.put("product_ids", productIds);

			json.put("argument", args);
			json.put("method", "GET");
			json.put("object", Constants.ApiURL.GET_RECEIPTS_URL);
			json.put("isAttachToken", false);

			RequestHandler.getInstance().request(json, listener);
		} catch (JSONException e) {
		}

	}

	/**
	 * True when no purchase is waiting for a result: either none was launched, or
	 * mSelvasIabPurchaseListener has already answered and cleared mPurchaseListener.
	 */
	boolean notHaveExternalPurchaseListener() {
		SelvasLog.d(TAG, "[notHaveExternalPurchaseListener] mPurchaseListener : " + mPurchaseListener);
		if (mPurchaseListener == null) {
			return true;
		}
		return false;
	}

	/**
	 * Receives the outcome of the billing purchase flow. A failure is reported through
	 * dispatchSelvasIabError. A success records the purchase in mInventory, so that it can later
	 * be consumed and so that iabPurchaseProduct refuses a repeat; it then logs a PURCHASE event
	 * with the price and returns {"result":{"purchase":...}}. Either way the stored listener is
	 * cleared, so it fires at most once.
	 */
	SelvasIabPurchaseListener mSelvasIabPurchaseListener = new SelvasIabPurchaseListener() {
		@Override
		public void onSelvasIabPurchase(IabResult result, Purchase info) {
			if (result.isFailure()) {
				SelvasLog.d(TAG, "[onSelvasIabPurchase] failed, result :" + result + ", info : " + info);
				if (mPurchaseListener != null) {
					dispatchSelvasIabError(result, mPurchaseListener);
					mPurchaseListener = null;
				}
				return;
			}

			SelvasLog.d(TAG, "[onSelvasIabPurchase] launchPurchaseFlow result : " + result.toString());
			JSONObject retJson = new JSONObject();
			JSONObject resultJson = new JSONObject();
			mInventory.addPurchase(info);
			String channelProductId = info.getSku();
			// iabPurchaseProduct only launches a purchase when mInventory has details for the SKU,
			// and the price for the PURCHASE event is read from those details.
			SkuDetails skuDetails = mInventory.getSkuDetails(channelProductId);

			sendPurchase(info.getGameProductId(), channelProductId, skuDetails.getPrice(),info.getTransactionId());

			try {
				resultJson.put("purchase", info);
				retJson.put("result", resultJson);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			SelvasLog.d(TAG, "[onSelvasIabPurchase] retJson : " + retJson);
			if (mPurchaseListener != null) {
				mPurchaseListener.onSuccess(200, 1000, retJson);
				mPurchaseListener = null;
			}
		}
	};

	/**
	 * Package-private accessors that give other code in this package the purchase callback and the
	 * helper.
	 */
	SelvasIabPurchaseListener getSelvasIabPurchaseListener() {
		return mSelvasIabPurchaseListener;
	}

	SelvasIabHelper getSelvasIabHelper() {
		return mSelvasIabHelper;
	}

	/**
	 * Must run before the query, consume and purchase calls, which all need the helper it creates.
	 * In test mode it only records the flag and reports success with a null result. Otherwise it
	 * builds a helper on the application context with the given key. It reports success at once if
	 * setup is already done, or else when asynchronous setup finishes. A setup failure maps
	 * through dispatchSelvasIabError, and a thrown exception drops the helper and reports through
	 * dispatchSelvasIabExceptionCallback.
	 */
	public void iabInit(String key, boolean isTestMode, final SelvasResponseListener listener) {
		mIsPurchaseTestMode = isTestMode;

		if (mIsPurchaseTestMode) {
			listener.onSuccess(200, 1000, null);
			return;
		}

		if (isAvailableGreyMarket()) {
			//	Grey Market
			listener.onSuccess(200, 1000, new JSONObject());
		} else {
			//	Channel Market
			try {
				mSelvasIabHelper = new SelvasIabHelper(InternalContext.getInstance().getApplicationContext(), key);

				if (mSelvasIabHelper.isSetupDone()) {
					listener.onSuccess(200, 1000, null);
				} else {
					mSelvasIabHelper.startSetup(new SelvasIabHelper.OnIabSetupFinishedListener() {
						@Override
						public void onIabSetupFinished(IabResult result) {
							if (result.isFailure()) {
								dispatchSelvasIabError(result, listener);
								return;
							}

							SelvasLog.d(TAG, "[iabInit] startSetup result : " + result.toString());

							listener.onSuccess(200, 1000, null);
						}
					});
				}
			} catch (Exception e) {
				e.printStackTrace();
				mSelvasIabHelper = null;
				dispatchSelvasIabExceptionCallback(e, listener);
			}
		}
	}


	/**
	 * Test mode always reports support. Without a helper, or if the helper throws, the answer is
	 * false rather than an error.
	 */
	public boolean areSubscriptionsSupported() {
		if (mIsPurchaseTestMode) {
			return true;
		}

		if (mSelvasIabHelper == null) {
			return false;
		}

		try {
			return mSelvasIabHelper.subscriptionsSupported();
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Releases the helper and forgets it, so billing calls need a new iabInit afterwards; errors
	 * from dispose are ignored. In test mode it returns early because iabInit created no helper.
	 */
	public void iabUnbindService() {

		if (mIsPurchaseTestMode) {
			return;
		}

		if (mSelvasIabHelper != null) {
			try {
				mSelvasIabHelper.dispose();
			} catch (Exception e) {
			}
		}

		mSelvasIabHelper = null;
	}

	/**
	 * Queries the given product ids and reports only whether any unconsumed purchases exist, plus
	 * the product details; it logs no recovery events. The helper check comes before the id check,
	 * so with no helper the caller gets 951 even for an empty list. Test mode is not handled here,
	 * so the call relies on a helper from an earlier non-test init.
	 */
	public void iabQueryInventoryForPendingList(final String[] productIds, final SelvasResponseListener listener) {

		if (mSelvasIabHelper == null) {
			JSONObject retJson = new JSONObject();
			try {
				retJson.put("result", SelvasString.getString(31));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			listener.onError(200, 951, retJson);
			return;
		}

		if (productIds == null || productIds.length < 1) {
			Util.sendInvalidParameterCallback(listener);
			return;
		}

		// The ids are copied into a mutable list because Arrays.asList returns a fixed-size view
		// backed by the array.
		List<String> purchaseIds = new ArrayList<>(Arrays.asList(productIds));
		try {
			mSelvasIabHelper.queryInventoryAsync(true, purchaseIds, new SelvasIabHelper.QueryInventoryFinishedListener() {
				@Override
				public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
					if (result.isFailure()) {
						dispatchSelvasIabError(result, listener);
						return;
					}

					if (SelvasLog.getDebugMode()) {
						SelvasLog.d(TAG, "[iabQueryInventory] result : " + result.toString());
						SelvasLog.d(TAG, "[iabQueryInventory] inventory : " + inventory.toString());
					}

					// Replaces the shared inventory, so later consume, purchase, getAmount and
					// getCurrency calls see this query's products and purchases.
					mInventory = inventory;

					List<SkuDetails> productDetails = mInventory.getAllSkuDetails();


					JSONObject retJson = new JSONObject();
					JSONObject resultJson = new JSONObject();

					try {
						// True when the inventory holds no purchases, meaning nothing is waiting
						// to be consumed.
						resultJson.put("isEmptyPendingList", mInventory.getAllPurchases().isEmpty());
						resultJson.put("skuinfo", productDetails);
						retJson.put("result", resultJson);

						listener.onSuccess(200, 1000, retJson);
					} catch (JSONException e) {
						Util.sendJsonParseErrorCallback(listener);
					}
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
			// Any exception from the helper call discards the helper, so later calls fail with 951
			// until iabInit runs again.
			mSelvasIabHelper = null;
			dispatchSelvasIabExceptionCallback(e, listener);
		}
	}

	/**
	 * Loads owned purchases and product details into mInventory and returns both. Unlike the
	 * pending-list query, it accepts null productIds and passes them to the helper as a null list.
	 * Each unconsumed purchase found is reported as a RECOVERY event, and debug mode also logs
	 * every purchase and product.
	 */
	public void iabQueryInventory(String[] productIds, final SelvasResponseListener listener) {

		if (mIsPurchaseTestMode) {
			SelvasTestPayment.getInstance().testIabQueryInventory(listener);
			return;
		}

		if (isAvailableGreyMarket()) {

		} else {
			if (mSelvasIabHelper == null) {
				JSONObject retJson = new JSONObject();
				try {
					retJson.put("result", SelvasString.getString(31));
				} catch (JSONException e) {
					e.printStackTrace();
				}
				listener.onError(200, 951, retJson);
				return;
			}

			List<String> purchaseIds = null;
			if (productIds != null) {
				purchaseIds = new ArrayList<>(Arrays.asList(productIds));
			}

			try {
				mSelvasIabHelper.queryInventoryAsync(true, purchaseIds, new SelvasIabHelper.QueryInventoryFinishedListener() {

					@Override
					public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
						if (result.isFailure()) {
							dispatchSelvasIabError(result, listener);
							return;
						}

						if (SelvasLog.getDebugMode()) {
							SelvasLog.d(TAG, "[iabQueryInventory] result : " + result.toString());
							SelvasLog.d(TAG, "[iabQueryInventory] inventory : " + inventory.toString());
						}

						mInventory = inventory;

						// Every purchase still in the inventory here was bought but not consumed,
						// so each one gets a RECOVERY event in both the debug and the normal
						// branch.
						List<Purchase> pendingPurchases = mInventory.getAllPurchases();
						List<SkuDetails> productDetails = mInventory.getAllSkuDetails();

						if (SelvasLog.getDebugMode()) {
							for (Purchase item : pendingPurchases) {
								SelvasLog.d(TAG, "[iabQueryInventory][purchase] " + item.toString());
								sendPurchaseRecovery(item.getSku(), item.getGameProductId(), item.getOrderId(), item.getTransactionId());
							}
							for (SkuDetails item : productDetails) {
								SelvasLog.d(TAG, "[iabQueryInventory][product] " + item.toString());
							}
						} else {
							for (Purchase item : pendingPurchases) {
								sendPurchaseRecovery(item.getSku(), item.getGameProductId(), item.getOrderId(), item.getTransactionId());
							}
						}

						JSONObject retJson = new JSONObject();
						JSONObject resultJson = new JSONObject();

						try {
							resultJson.put("purchase", pendingPurchases);
							resultJson.put("skuinfo", productDetails);
							retJson.put("result", resultJson);
						} catch (JSONException e) {
							e.printStackTrace();
						}

						// Success is reported even if building the JSON failed, in which case
						// retJson may lack the result key.
						listener.onSuccess(200, 1000, retJson);
					}
				});
			} catch (Exception e) {
				e.printStackTrace();
				mSelvasIabHelper = null;
				dispatchSelvasIabExceptionCallback(e, listener);
			}
		}
	}

	/**
	 * Consumes one purchased SKU. It needs a helper and a loaded inventory, or it returns error
	 * 951, and a purchase for the SKU in that inventory, or it returns error 902. The server
	 * transaction is closed through finishTransaction before the consume starts; the consume does
	 * not wait for it, and its outcome is ignored. On consume success the purchase is erased from
	 * mInventory, an END event is logged with isPaidItem, and the purchase is returned.
	 */
	public void iabConsumeProduct(final String productId, final boolean isPaidItem, final SelvasResponseListener listener) {

		//Selvas Log
		SelvasLog.d(TAG, "[iabConsumeProduct] sku : " + productId + ", isPaidItem : " + isPaidItem);

		if (mIsPurchaseTestMode) {
			SelvasTestPayment.getInstance().testIabConsumeProduct(productId, listener);
			return;
		}

		if (isAvailableGreyMarket()) {

		} else {
			if (mSelvasIabHelper == null || mInventory == null) {
				JSONObject retJson = new JSONObject();
				try {
					retJson.put("result", SelvasString.getString(31));
				} catch (JSONException e) {
					e.printStackTrace();
				}
				listener.onError(200, 951, retJson);
				return;
			}

			final Purchase purchaseToConsume = mInventory.getPurchase(productId);
			SelvasLog.d(TAG, "[iabConsumeProduct] purchase : " + purchaseToConsume);
			if (purchaseToConsume == null) {
				JSONObject retJson = new JSONObject();
				try {
					retJson.put("result", SelvasString.getString(9));
				} catch (JSONException e) {
					e.printStackTrace();
				}
				listener.onError(200, 902, retJson);
				return;
			}

			// getSelvasTids looks up the same SKU whose purchase was just found, so the array
			// holds exactly one entry here.
			finishTransaction(getSelvasTids(new String[]{productId}), new SelvasResponseListener() {
				@Override
				public void onSuccess(int statusCode, int errorCode, JSONObject result) {
				}

				@Override
				public void onError(int statusCode, int errorCode, JSONObject result) {
				}
			});

			try {
				mSelvasIabHelper.consumeAsync(purchaseToConsume, new SelvasIabHelper.OnConsumeFinishedListener() {

					@Override
					public void onConsumeFinished(Purchase purchase, IabResult result) {
						// A failure leaves the purchase in mInventory, so the same SKU can be
						// consumed again later.
						if (result.isFailure()) {
							dispatchSelvasIabError(result, listener);
							return;
						}

						SelvasLog.d(TAG, "[iabConsumeProduct] result : " + result.toString());
						String channelProductId = purchase.getSku();
						// Erasing the purchase lets iabPurchaseProduct buy the SKU again, because
						// its duplicate check looks at mInventory.
						mInventory.erasePurchase(channelProductId);

						sendPurchaseEnd(isPaidItem, channelProductId, purchase.getGameProductId(), purchase.getTransactionId());

						JSONObject retJson = new JSONObject();
						JSONObject resultJson = new JSONObject();
						try {
							resultJson.put("purchase", purchase);
							retJson.put("result", resultJson);
						} catch (JSONException e) {
							e.printStackTrace();
						}
						listener.onSuccess(200, 1000, retJson);
					}
				});

			} catch (Exception e) {
				e.printStackTrace();
				mSelvasIabHelper = null;
				dispatchSelvasIabExceptionCallback(e, listener);
			}
		}
	}

	/**
	 * Consumes several SKUs in one helper call. SKUs without a purchase in mInventory are skipped
	 * silently. Only if none remain is an error sent, through dispatchSelvasIabError, which adds
	 * 800 to the response code 8 given here, so the caller gets 808. The collected transaction ids
	 * are closed with finishTransaction before consumption starts, and its result is ignored. The
	 * callback always ends in onSuccess, with per-item entries split into successlist and
	 * faillist, so callers must inspect faillist.
	 */
	public void iabConsumeProduct(final SelvasConsumeClass consumeClass, final SelvasResponseListener listener) {

		//Selvas Log
		SelvasLog.d(TAG, "[iabConsumeProducts] consumeClass : " + consumeClass);
		if (mIsPurchaseTestMode) {
			//SelvasTestPayment's method and listener.
			SelvasTestPayment.getInstance().testIabConsumeProducts(consumeClass, listener);
			return;
		}

		if (isAvailableGreyMarket()) {

		} else {

			if (mSelvasIabHelper == null || mInventory == null) {
				JSONObject retJson = new JSONObject();
				try {
					retJson.put("result", SelvasString.getString(31));
				} catch (JSONException e) {
					e.printStackTrace();
				}
				listener.onError(200, 951, retJson);
				return;
			}

			List<Purchase> purchaseList = new ArrayList<>();
			ArrayList<String> skuList = consumeClass.getSkus();
			JSONArray tids = new JSONArray();
			for (String channelProductId : skuList) {
				Purchase tempPurchase = mInventory.getPurchase(channelProductId);
				if (tempPurchase == null) {
					continue;
				}
				purchaseList.add(tempPurchase);
				tids.put(tempPurchase.getTransactionId());
			}

			//Check Exist.
			if (purchaseList.size() < 1) {
				dispatchSelvasIabError(new IabResult(8, SelvasString.getString(9)), listener);
				return;
			}

			finishTransaction(tids, new SelvasResponseListener() {
				@Override
				public void onSuccess(int statusCode, int errorCode, JSONObject result) {
				}

				@Override
				public void onError(int statusCode, int errorCode, JSONObject result) {
				}
			});

			try {
				mSelvasIabHelper.consumeAsync(purchaseList, new SelvasIabHelper.OnConsumeMultiFinishedListener() {
					@Override
					public void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results) {
						// Results and purchases are walked in step, driven by the results list, so
						// the helper must return them in matching order with at least as many
						// purchases as results.
						Iterator<IabResult> iterResult = results.iterator();
						Iterator<Purchase> iterPurchase = purchases.iterator();

						JSONArray failList = new JSONArray();
						JSONArray successList = new JSONArray();
						IabResult result;
						Purchase purchase;

						while (iterResult.hasNext()) {
							result = iterResult.next();
							purchase = iterPurchase.next();
							SelvasLog.d(TAG, "result : " + result);
							SelvasLog.d(TAG, "purchase : " + purchase);

							// Each entry is the purchase's original store JSON plus itemtype,
							// response and message. Failed items stay in mInventory and get no END
							// event.
							if (result.isFailure()) {
								JSONObject tempRet = null;
								try {
									tempRet = new JSONObject(purchase.getOriginalGoogleJson());
									tempRet.put("itemtype", purchase.getItemType());
									tempRet.put("response", result.getResponse());
									tempRet.put("message", result.getMessage());
								} catch (JSONException e) {
									e.printStackTrace();
								}
								failList.put(tempRet);
								continue;
							}

							String channelProductId = purchase.getSku();
							mInventory.erasePurchase(channelProductId);

							// The paid flag is looked up per SKU from the consume request, so END
							// events within one batch can carry different values.
							sendPurchaseEnd(consumeClass.getIsPaidItem(channelProductId), channelProductId, purchase.getGameProductId(), purchase.getTransactionId());

							JSONObject tempRet = null;
							try {
								tempRet = new JSONObject(purchase.getOriginalGoogleJson());
								tempRet.put("itemtype", purchase.getItemType());
								tempRet.put("response", result.getResponse());
								tempRet.put("message", result.getMessage());
							} catch (JSONException e) {
								e.printStackTrace();
							}

							successList.put(tempRet);
						}

						JSONObject retJson = new JSONObject();
						JSONObject resultJson = new JSONObject();
						try {
							resultJson.put("successlist", successList);
							resultJson.put("faillist", failList);
							retJson.put("result", resultJson);
						} catch (JSONException e) {
							e.printStackTrace();
						}

						listener.onSuccess(200, 1000, retJson);
					}
				});
			} catch (Exception e) {
				e.printStackTrace();
				mSelvasIabHelper = null;
				dispatchSelvasIabExceptionCallback(e, listener);
			}
		}
	}

	/**
	 * Maps SKUs to the transaction ids of their purchases in mInventory, skipping SKUs with no
	 * purchase. mInventory must be non-null, and both consume paths check this first.
	 */
	private JSONArray getSelvasTids(String[] skuList) {
		JSONArray tids = new JSONArray();
		for (String channelProductId : skuList) {
			Purchase tempPurchase = mInventory.getPurchase(channelProductId);
			if (tempPurchase != null) {
				tids.put(tempPurchase.getTransactionId());
			}
		}

		return tids;
	}


	/**
	 * Tells the server the given transactions are finished. A non-200 status gives onError with
	 * code 600 and the raw body under "result". A 200 body is parsed, and its "error" field
	 * decides the outcome: 1000 calls onSuccess, any other value calls onError, and a missing
	 * field counts as 40. For example, {"error":1000} succeeds while {} fails with 40. A body that
	 * is not JSON calls neither callback.
	 */
	public static void finishTransaction(JSONArray transactionIds, final SelvasResponseListener listener) {

		JSONObject json = new JSONObject();
		JSONObject header = new JSONObject();
		JSONObject args = new JSONObject();

		try {
			header.put(BaseRequest.SELVAS_X_PROFILE, BaseRequest.SELVAS_V1N);
			args.put("transaction_ids", transactionIds);

			json.put("object", Constants.ApiURL.FINISH_TRANSACTION_URL).put("method", "POST").put("argument", args).put("header", header);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		RequestHandler.getInstance().request(json, new ResponseListener() {
			@Override
			public void onResponse(String url, String method, int statusCode, String content) {
				if (statusCode != 200) {
					JSONObject result = new JSONObject();
					try {
						result.put("result", content);
					} catch (JSONException e) {
					}
					listener.onError(statusCode, 600, result);
					return;
				}

				try {
					JSONObject result = new JSONObject(content);
					int errorCode = result.optInt("error", 40);
					if (errorCode == 1000) {
						listener.onSuccess(statusCode, errorCode, result);
					} else {
						listener.onError(statusCode, errorCode, result);
					}

				} catch (JSONException e) {
				}
			}
		});
	}

	/**
	 * Registers a new purchase transaction on the server before the billing flow starts. It sends
	 * the client, user, device id, store type, both product ids and the caller's payload. The
	 * response is handled as in finishTransaction: non-200 gives 600, and otherwise the body's
	 * "error" field decides, defaulting to 40. On success, iabPurchaseProduct reads the body's
	 * "result" field as the transaction id.
	 */
	public static void registerTransaction(final String channelProductId, final String hubProductId, final String payload, final SelvasResponseListener listener) {

		JSONObject json = new JSONObject();
		JSONObject header = new JSONObject();
		JSONObject args = new JSONObject();

		try {
			header.put(BaseRequest.SELVAS_X_PROFILE, BaseRequest.SELVAS_V1N);
			args.put("client_id", SelvasAppInfoClass.getInstance().getGameClientId());
			args.put("account_sp_id", SelvasUserInfoClass.getInstance().getUserId());
			args.put("market_product_id", channelProductId);
			args.put("udid", DeviceUtils.getInstance().getUdid());
			args.put("market", SelvasAppInfoClass.getInstance().getStoreType());
			args.put("game_product_id", hubProductId);
			args.put("payload", payload);

			json.put("object", Constants.ApiURL.TRANSACTION_URL).put("method", "POST").put("argument", args).put("header", header);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		RequestHandler.getInstance().request(json, new ResponseListener() {
			@Override
			public void onResponse(String url, String method, int statusCode, String content) {
				if (statusCode != 200) {
					JSONObject result = new JSONObject();
					try {
						result.put("result", content);
					} catch (JSONException e) {
					}
					listener.onError(statusCode, 600, result);
					return;
				}

				try {
					JSONObject result = new JSONObject(content);
					int errorCode = result.optInt("error", 40);
					if (errorCode == 1000) {
						listener.onSuccess(statusCode, errorCode, result);
					} else {
						listener.onError(statusCode, errorCode, result);
					}

				} catch (JSONException e) {
				}
			}
		});
	}

	/**
	 * Forwards both callbacks unchanged, so it behaves exactly like iabPurchaseProduct with the
	 * same arguments.
	 */
	public void iabPurchaseProductEx(final Activity activity, final String channelProductId, final String hubProductId, final String externalPayload, final SelvasResponseListener listener) {

		iabPurchaseProduct(activity, channelProductId, hubProductId, externalPayload, new SelvasResponseListener() {
			@Override
			public void onSuccess(int statusCode, int errorCode, JSONObject result) {
				listener.onSuccess(statusCode, errorCode, result);
			}

			@Override
			public void onError(int statusCode, int errorCode, JSONObject result) {
				listener.onError(statusCode, errorCode, result);
			}
		});
	}

	/**
	 * Starts a purchase. A SKU already present as a purchase in mInventory is refused with error
	 * 204 before any server call. Otherwise a server transaction is registered first, and only its
	 * success lets the purchase continue. Test mode then hands off to SelvasTestPayment. The
	 * normal path checks the helper and inventory (951), logs START, checks product details (902),
	 * stores the listener and launches SelvasPurchaseActivity.
	 */
	public void iabPurchaseProduct(final Activity activity, final String channelProductId, final String hubProductId, final String externalPayload, final SelvasResponseListener listener) {

		//Selvas Log
		SelvasLog.d(TAG, "[iabPurchaseProduct] sku : " + channelProductId);

		// The duplicate check is skipped when no inventory has been loaded yet.
		if (mInventory != null) {
			if (mInventory.hasPurchase(channelProductId)) {
				JSONObject retJson = new JSONObject();
				try {
					retJson.put("result", "Can not purchase duplicate product");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				listener.onError(200, 204, retJson);
				return;
			}
		}

		registerTransaction(channelProductId, hubProductId, externalPayload, new SelvasResponseListener() {
			@Override
			public void onSuccess(int statusCode, int errorCode, JSONObject result) {
				// The transaction id is the server's "result" string. When that key is absent, an
				// MD5 of the device id, an underscore and the current time in milliseconds is used
				// instead. The fallback is computed on every call, because Java evaluates
				// arguments before optString runs.
				String tId = result.optString("result", Util.getMD5HashValue(DeviceUtils.getInstance().getUdid() + "_" + System.currentTimeMillis()));

				//payload granlog
				//{"game":"game","hub":"hub","tId":"tID","channel":"google"}
				JSONObject logPayload = new JSONObject();
				// The payload carries the caller's game payload, the hub product id, the
				// transaction id and the statistics channel, and it travels as a string to the
				// purchase activity or to the test purchase.
				try {
					logPayload.put(Purchase.GAME, externalPayload);
					logPayload.put(Purchase.HUB, hubProductId);
					logPayload.put(Purchase.T_ID, tId);

					logPayload.put(Purchase.CHANNEL, SelvasStatisticsV2Custom.getInstance().getChannel());
				} catch (JSONException e) {
					e.printStackTrace();
				}

				// Test mode is checked only after the server transaction is registered, so test
				// purchases also create server transactions.
				if (mIsPurchaseTestMode) {
					sendPurchaseStart(hubProductId, channelProductId, tId);
					SelvasTestPayment.getInstance().testIabPurchaseProduct(activity, hubProductId, tId, logPayload.toString(), listener);
					return;
				}

				if (isAvailableGreyMarket()) {

				} else {
					if (mSelvasIabHelper == null || mInventory == null) {
						JSONObject retJson = new JSONObject();
						try {
							retJson.put("result", SelvasString.getString(31));
						} catch (JSONException e) {
							e.printStackTrace();
						}
						listener.onError(200, 951, retJson);
						return;
					}

					//Selvas Statistics v2
					sendPurchaseStart(hubProductId, channelProductId, tId);


					//product type
					SkuDetails skuDetail = mInventory.getSkuDetails(channelProductId);
					// Product details must come from an earlier inventory query. Without them
					// error 902 is returned, after START has already been logged.
					if (skuDetail == null) {
						JSONObject retJson = new JSONObject();
						try {
							retJson.put("result", SelvasString.getString(9));
						} catch (JSONException e) {
							e.printStackTrace();
						}
						listener.onError(200, 902, retJson);
						return;
					}

					// Set only after every check passes, so an early error never leaves a stale
					// listener behind.
					mPurchaseListener = listener;

					Intent launchIntent = new Intent(activity, SelvasPurchaseActivity.class);
					// The extras give the activity the purpose code, the SKU, the item type from
					// the product details and the log payload.
					launchIntent.putExtra("com.evraren.PURPOSE", 1);
					launchIntent.putExtra("com.evraren.SKU", channelProductId);
					launchIntent.putExtra("com.evraren.ITEMTYPE", skuDetail.getType());
					launchIntent.putExtra("com.evraren.PAYLOAD", logPayload.toString());
					launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

					activity.startActivity(launchIntent);
				}
			}

			@Override
			public void onError(int statusCode, int errorCode, JSONObject result) {
				listener.onError(statusCode, errorCode, result);
			}
		});


	}

	/**
	 * Turns a billing result into an error callback with status 200, code 800 plus the result's
	 * response, and the message under "result". For example, response 1 becomes 801.
	 */
	void dispatchSelvasIabError(IabResult result, SelvasResponseListener listener) {
		JSONObject retJson = new JSONObject();
		try {
			retJson.put("result", result.getMessage());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		int errorCode = 800 + result.getResponse();

		SelvasLog.e(TAG, "[iabError] errorCode : " + errorCode + ". Message : " + result.getMessage());
		listener.onError(200, errorCode, retJson);
	}

	/**
	 * Unlike dispatchSelvasIabError, this adds no offset to the code. An IabException passes its
	 * result's response and message unchanged, and any other exception gives code 3 with the
	 * exception's message, e.g. message "x" yields onError(200, 3, {"result":"x"}).
	 */
	private void dispatchSelvasIabExceptionCallback(Exception e, SelvasResponseListener listener) {

		int errorCode = 3;
		String message = null;

		if (e instanceof IabException) {
			IabException iabException = (IabException) e;
			errorCode = iabException.getResult().getResponse();
			message = iabException.getResult().getMessage();
		} else {
			message = e.getMessage();
		}

		JSONObject retJson = new JSONObject();
		try {
			retJson.put("result", message);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}

		listener.onError(200, errorCode, retJson);
	}

	/**
	 * Returns the product price as a decimal string, e.g. 0.99 gives "0.99" and 1 gives "1.0". It
	 * returns null when no inventory is loaded or the inventory has no details for the SKU.
	 */
	public String getAmount(String channelProductId) {
		if (mInventory != null && mInventory.hasDetails(channelProductId)) {
			return Double.toString(mInventory.getSkuDetails(channelProductId).getPriceDouble());
		}

		return null;
	}

	/**
	 * Uses the same lookup as getAmount and returns the currency from the product details, or
	 * null.
	 */
	public String getCurrency(String channelProductId) {
		if (mInventory != null && mInventory.hasDetails(channelProductId)) {
			return mInventory.getSkuDetails(channelProductId).getCurrency();
		}

		return null;
	}

	private boolean isAvailableGreyMarket() {
		return (false);
	}
}
