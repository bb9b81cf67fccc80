/*
 * Runs one Alipay purchase through a single shared instance: init stores the product, fee, payload
 * and listener and resets the flags, then show opens the payment dialog with a fresh trade id. The
 * dialog reports back through mEvraRenAlipayPurchaseListener; a close after a completed payment
 * builds a Purchase and checks the receipt with the server, while a close without one reports
 * error 906. Receipt checks are retried up to three requests in total. Success and exhausted
 * retries both end in sendPurchaseCallback, which passes the purchase on and tells the caller's
 * listener.
 */
package com.evraren.purchase.alipay;

import android.content.Context;

import com.evraren.api.Constants;
import com.evraren.api.Selvas;
import com.evraren.api.SelvasString;
import com.evraren.internal.context.InternalContext;
import com.evraren.internal.info.SelvasUserInfoClass;
import com.evraren.internal.request.RequestHandler;
import com.evraren.internal.request.ResponseListener;
import com.evraren.internal.util.SelvasLog;
import com.evraren.internal.util.Util;
import com.evraren.purchase.google.Purchase;
import com.evraren.purchase.greymarket.GreyMarketManager;

import org.json.JSONException;
import org.json.JSONObject;

public class AlipayPurchaseManager {
    private final String TAG = "EvraRenAlipayPurchaseManager";

    /**
     * Created on the first getInstance call and shared by all callers, so purchase fields carry
     * over between purchases until init resets them.
     */
    private static AlipayPurchaseManager sInstance;

    private String mOutTradeId = null;
    private String mOrderId = null;
    private String mProductId = null;
    private String mFee = null;
    private String mDeveloperPayload = null;

    private boolean mIsCompletePurchase = false;
    /**
     * Guards the close handler so only the first close after a completed payment starts a receipt
     * check; init sets it back to true.
     */
    private boolean mIsNotCalledAlipayDialog = true;
    /**
     * Counts failed receipt checks for the current purchase; retryGetReceipt compares it with 3.
     */
    private int mRetryCount = 0;
    private Context mContext = null;

    private AlipayPurchaseManager() {
    }

    public static AlipayPurchaseManager getInstance() {
        if (sInstance == null) {
            sInstance = new AlipayPurchaseManager();
        }
        return sInstance;
    }

    /**
     * Must run before each show, because the completion and close flags and the retry count are
     * only reset here.
     */
    public void init(Context context, String productId, String fee, String developerPayload, final Selvas.SelvasResponseListener listener) {
        mProductId = productId;
        mFee = fee;
        mDeveloperPayload = developerPayload;
        mListener = listener;
        mContext = context;
        mIsCompletePurchase = false;
        mIsNotCalledAlipayDialog = true;
        mRetryCount = 0;
    }

    public void show() {
        // Trade id is the user id followed by the current time; the order id is its MD5 hash
        mOutTradeId = SelvasUserInfoClass.getInstance().getUserId() + String.valueOf(System.currentTimeMillis());
        mOrderId = Util.getMD5HashValue(mOutTradeId);

        // The dialog reports completion and closing through mEvraRenAlipayPurchaseListener, which
        // reads the fields set by init and above.
        new AlipayPurchaseDialog(mContext, mOutTradeId, mProductId,mFee,mEvraRenAlipayPurchaseListener).show();
    }

    private void getReceipt(final Purchase purchase) {
        final JSONObject request = new JSONObject();
        JSONObject argument = new JSONObject();
        try {
            // The lookup is keyed by the raw trade id, not by its MD5 order id.
            argument.put("order_id", mOutTradeId);

            request.put("object", Constants.ApiURL.ALIPAY_RECEIPT_URL);
            request.put("argument", argument);
            request.put("method", "GET");
            request.put("isAttachToken", false);
        } catch (JSONException e) {
        }


        RequestHandler.getInstance().request(request, new ResponseListener() {
            @Override
            public void onResponse(String url, String method, int status, String result) {
                SelvasLog.d(TAG, "[getReceipt] status : " + status);

                if (status == 200) {
                    try {
                        JSONObject response = new JSONObject(result);
                        // A missing error code defaults to 3000, which is not 1000, so such a
                        // reply counts as a failure and is retried.
                        int error = response.optInt("error", 3000);
                        response.remove("error");
                        if (error == 1000) {
                            boolean isSuccess = response.optBoolean("result");

                            SelvasLog.d(TAG, "[getReceipt] mRetryCount : " + mRetryCount);
                            SelvasLog.d(TAG, "[getReceipt] isSuccess : " + isSuccess);

                            if (isSuccess) {
                                JSONObject itemInfo = new JSONObject();
                                float amount = Float.valueOf(mFee);
                                itemInfo.put("purchase_id", mOrderId);
                                itemInfo.put("currency_code", "CNY");

                                sendPurchaseCallback(purchase);
                                return;
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                // Reached on a non-200 status, a non-1000 error code, a false result or a parse
                // failure.
                retryGetReceipt(purchase);
            }
        });
    }

    // After three failed receipt checks the purchase is reported anyway
    private void retryGetReceipt(Purchase purchase) {
        // Trace: the first failure makes the count 1 and the second makes it 2, and both retry;
        // the third makes it 3 and reports, so at most three requests are sent.
        mRetryCount++;
        if (mRetryCount < 3) {

            getReceipt(purchase);
        } else {

            sendPurchaseCallback(purchase);
        }
    }

    private void sendPurchaseCallback(Purchase purchase) {

        // The purchase goes to GreyMarketManager before the caller's listener is told.
        GreyMarketManager.getInstance().addConsumeData(purchase);

        JSONObject purchaseCallback = new JSONObject();
        JSONObject result = new JSONObject();
        try {
            result.put("purchase", purchase);
            purchaseCallback.put("result", result);
        } catch (JSONException e1) {
            e1.printStackTrace();
        }

        // The caller gets status 200, code 1000 and a body shaped as {"result":{"purchase":...}}.
        mListener.onSuccess(200, 1000, purchaseCallback);
    }

    public interface EvraRenAlipayPurchaseListener {

        void onReceivedAlipayCallback();

        void onCompleteAlipayPurchase();

        void onCloseAlipayDialog();
    }

    EvraRenAlipayPurchaseListener mEvraRenAlipayPurchaseListener = new EvraRenAlipayPurchaseListener() {

        @Override
        public void onReceivedAlipayCallback() {
            SelvasLog.d(TAG, "[onReceivedAlipayCallback]");
        }

        @Override
        public void onCompleteAlipayPurchase() {
            SelvasLog.d(TAG, "[onCompleteAlipayPurchase]" + " mIsCompletePurchase : " + mIsCompletePurchase);
            // Set by the dialog when payment finishes; onCloseAlipayDialog reads it to pick
            // success or error.
            mIsCompletePurchase = true;
        }

        @Override
        public synchronized void onCloseAlipayDialog() {
            SelvasLog.d(TAG, "[onCloseAlipayDialog]" + " mIsCompletePurchase : " + mIsCompletePurchase);
            SelvasLog.d(TAG, "[onCloseAlipayDialog]" + " mIsNotCalledAlipayDialog : " + mIsNotCalledAlipayDialog);

            if (mIsCompletePurchase) {
                if (mIsNotCalledAlipayDialog) {
                    mIsNotCalledAlipayDialog = false;

                    Purchase purchase = null;
                    JSONObject info = new JSONObject();

                    try {
                        Context context = InternalContext.getInstance().getApplicationContext();
                        // These keys are the ones the Purchase constructor reads; "market" is set
                        // here so both of its market fields use this value instead of their
                        // defaults.
                        info.put("orderId", mOutTradeId);
                        info.put("packageName", context.getPackageName());
                        info.put("productId", mProductId);
                        info.put("purchaseTime", System.currentTimeMillis());
                        info.put("market", "SelvasMarket_IAP");
                        info.put("developerPayload", mDeveloperPayload);
                        info.put("purchaseState", 0);
                        info.put("token", "");

                        // The signature is empty and the item type is "inapp".
                        purchase = new Purchase("inapp", info.toString(), "");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    getReceipt(purchase);
                }
            } else {
                JSONObject error = new JSONObject();
                try {
                    error.put("result", SelvasString.getString(1));
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
                // A dialog closed before payment completed is reported as code 906 with the text
                // from string index 1.
                mListener.onError(200, 906, error);
            }
        }
    };
    /**
     * Set by init and used by both the success and the error paths.
     */
    private Selvas.SelvasResponseListener mListener = null;
}
