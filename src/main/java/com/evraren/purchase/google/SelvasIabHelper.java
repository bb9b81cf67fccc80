/*
 * startSetup binds to the store's billing service and, once connected, checks in-app and
 * subscription support; purchases, queries and consumes throw IllegalStateException until that
 * check succeeds. Queries and consumes run on a new thread and post their listener call to the
 * main looper, while a purchase opens the store's buy screen and ends in handleActivityResult,
 * which the owning activity must call. flagStartAsync and flagEndAsync let only one of these
 * operations run at a time. dispose unbinds the service and drops any pending purchase listener.
 */
package com.evraren.purchase.google;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;
import com.evraren.internal.util.Base64;
import com.evraren.internal.util.SelvasLog;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/**
 * Google Play in-app billing, version 3: binds to the Play Store's billing service, and runs its
 * calls off the main thread, one at a time, handing each outcome to its listener on the main
 * thread. Every purchase's signature is verified with the app's public key (base64 X.509 RSA); one
 * that fails is not a purchase.
 */
public class SelvasIabHelper {
    private static final String TAG = "SelvasIabHelper";

    /**
     * Store response codes used here; getResponseDesc also describes 2 and 4 to 7, and only 0
     * counts as success.
     */
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    public static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;

    /**
     * The helper's own codes for failures it detects itself; each code -1000-k is described at
     * index k of HELPER_DESCS.
     */
    public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    public static final int IABHELPER_BAD_RESPONSE = -1002;
    public static final int IABHELPER_VERIFICATION_FAILED = -1003;
    public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
    public static final int IABHELPER_USER_CANCELLED = -1005;
    public static final int IABHELPER_MISSING_TOKEN = -1007;
    public static final int IABHELPER_SUBSCRIPTIONS_NOT_AVAILABLE = -1009;
    public static final int IABHELPER_INVALID_CONSUMPTION = -1010;

    public static final String ITEM_TYPE_INAPP = "inapp";
    public static final String ITEM_TYPE_SUBS = "subs";

    /**
     * Bundle and intent keys of the billing service protocol; a mismatch with the service's own
     * names would leave every lookup empty.
     */
    public static final String RESPONSE_CODE = "RESPONSE_CODE";
    public static final String RESPONSE_GET_SKU_DETAILS_LIST = "DETAILS_LIST";
    public static final String RESPONSE_BUY_INTENT = "BUY_INTENT";
    public static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    public static final String RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE";
    public static final String RESPONSE_INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
    public static final String RESPONSE_INAPP_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
    public static final String INAPP_CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN";
    public static final String GET_SKU_DETAILS_ITEM_LIST = "ITEM_ID_LIST";

    /**
     * The bind intent is limited to STORE_PACKAGE below, so no other app can answer it.
     */
    public static final String BIND_ACTION = "com.android.vending.billing.InAppBillingService.BIND";
    public static final String STORE_PACKAGE = "com.android.vending";
    private static final int API_VERSION = 3;

    /**
     * Entry n must describe store code n, because getResponseDesc indexes this array by the code
     * itself.
     */
    private static final String[] RESPONSE_DESCS = { "0:OK", "1:User Canceled", "2:Service Unavailable",
            "3:Billing Unavailable", "4:Item unavailable", "5:Developer Error", "6:Error", "7:Item Already Owned",
            "8:Item not owned" };
    /**
     * Index 0 is never reached from a helper code, since only codes at or below -1001 are looked
     * up here.
     */
    private static final String[] HELPER_DESCS = { "0:OK", "-1001:Remote exception during initialization",
            "-1002:Bad response received", "-1003:Purchase signature verification failed", "-1004:Send intent failed",
            "-1005:User cancelled", "-1006:Unknown purchase response", "-1007:Missing token", "-1008:Unknown error",
            "-1009:Subscriptions not available", "-1010:Invalid consumption attempt" };

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    public interface OnConsumeMultiFinishedListener {
        void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    private final Context mContext;
    private final String mSignatureBase64;
    /**
     * Bound to the main looper, so query and consume listeners run on the main thread whatever
     * thread did the work.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Set when the service connects and cleared on disconnect and on dispose.
     */
    private IInAppBillingService mService = null;
    private ServiceConnection mServiceConn = null;
    /**
     * True only once in-app support is confirmed; checkSetupDone guards purchases, queries and
     * consumes with it.
     */
    private boolean mSetupDone = false;
    /**
     * Decides whether subscription purchases are allowed and whether inventory queries also cover
     * subscriptions.
     */
    private boolean mSubscriptionsSupported = false;
    /**
     * Read and written only inside synchronized methods, since worker threads clear it while the
     * main thread may start the next operation.
     */
    private boolean mAsyncInProgress = false;
    private String mAsyncOperation = "";

    /**
     * State of the purchase now on screen, kept for handleActivityResult; a non-null
     * mPurchaseListener is what marks a purchase as pending.
     */
    private int mRequestCode;
    private String mPurchasingItemType;
    private OnIabPurchaseFinishedListener mPurchaseListener;

    public SelvasIabHelper(Context context, String key) {
        // Only the application context is kept, so binding and unbinding use the same context
        // whatever the caller passed and no activity is held.
        mContext = context.getApplicationContext();
        mSignatureBase64 = key;
    }

    public static String getResponseDesc(int response) {
        // Store codes index RESPONSE_DESCS directly, e.g. 1 gives "1:User Canceled".
        if (response >= 0 && response < RESPONSE_DESCS.length) {
            return RESPONSE_DESCS[response];
        }
        // Helper codes map to index -1000 - code, e.g. -1007 to 7 to "-1007:Missing token"; the <=
        // -1001 test keeps -1000 to -1 out and the length test keeps codes below -1010 out.
        int helperIndex = -1000 - response;
        if (response <= -1001 && helperIndex < HELPER_DESCS.length) {
            return HELPER_DESCS[helperIndex];
        }
        // Anything else reads as the number with ":Unknown", e.g. "9:Unknown".
        return response + ":Unknown";
    }

    public boolean isSetupDone() {
        return mSetupDone;
    }

    public boolean subscriptionsSupported() {
        return mSubscriptionsSupported;
    }

    public void startSetup(final OnIabSetupFinishedListener listener) {
        // The connection callbacks arrive later on the main thread, so when binding succeeds the
        // setup listener is called from there rather than from startSetup.
        mServiceConn = new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName name) {
                mService = null;
            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                mService = IInAppBillingService.Stub.asInterface(service);
                String packageName = mContext.getPackageName();
                try {
                    // Setup goes on only if in-app billing at API version 3 is supported; any
                    // other code becomes the setup result and mSetupDone stays false.
                    int response = mService.isBillingSupported(API_VERSION, packageName, ITEM_TYPE_INAPP);
                    if (response != BILLING_RESPONSE_RESULT_OK) {
                        listener.onIabSetupFinished(new IabResult(response, "Error checking for billing v3 support."));
                        return;
                    }
                    // Subscription support is recorded, not required: without it setup still
                    // succeeds, subscription purchases fail with -1009 and queries leave
                    // subscriptions out.
                    mSubscriptionsSupported = mService.isBillingSupported(API_VERSION, packageName, ITEM_TYPE_SUBS) == BILLING_RESPONSE_RESULT_OK;
                    mSetupDone = true;
                    listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
                } catch (RemoteException e) {
                    listener.onIabSetupFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION, "RemoteException while setting up in-app billing."));
                }
            }
        };

        Intent serviceIntent = new Intent(BIND_ACTION);
        serviceIntent.setPackage(STORE_PACKAGE);
        // bindService returns false when nothing answers the intent, as on a device without the
        // store; the connection is dropped so dispose does not unbind it.
        if (!mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE)) {
            mServiceConn = null;
            listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device."));
        }
    }

    public void dispose() {
        mSetupDone = false;
        // A second dispose finds mServiceConn null and skips unbinding.
        if (mServiceConn != null) {
            mContext.unbindService(mServiceConn);
        }
        mServiceConn = null;
        mService = null;
        mPurchaseListener = null;
    }

    private void checkSetupDone(String operation) {
        // Throws instead of calling a listener, so the failure shows at the call site.
        if (!mSetupDone) {
            throw new IllegalStateException("IAB helper is not set up. Can't perform operation: " + operation);
        }
    }

    public synchronized boolean isAsyncInProgress() {
        return mAsyncInProgress;
    }

    private synchronized void flagStartAsync(String operation) {
        // Check and set happen under one lock, so two threads cannot both start; a start while
        // another runs throws IllegalStateException naming both operations.
        if (mAsyncInProgress) {
            throw new IllegalStateException("Can't start async operation (" + operation
                    + ") because another async operation (" + mAsyncOperation + ") is in progress.");
        }
        mAsyncOperation = operation;
        mAsyncInProgress = true;
    }

    public synchronized void flagEndAsync() {
        // Also resets the operation name that flagStartAsync puts in its error message.
        mAsyncOperation = "";
        mAsyncInProgress = false;
    }

    public void launchPurchaseFlow(Activity activity, String sku, String itemType, int requestCode,
            OnIabPurchaseFinishedListener listener, String payload) {
        checkSetupDone("launchPurchaseFlow");
        // Every early return below clears the flag first; only a launched buy screen keeps it set
        // until handleActivityResult.
        flagStartAsync("launchPurchaseFlow");

        if (ITEM_TYPE_SUBS.equals(itemType) && !mSubscriptionsSupported) {
            flagEndAsync();
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_SUBSCRIPTIONS_NOT_AVAILABLE, "Subscriptions are not available."), null);
            return;
        }

        try {
            // Unlike queries and consumes, this service call runs on the calling thread.
            Bundle buyIntentBundle = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku, itemType, payload);
            int response = getResponseCode(buyIntentBundle);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                flagEndAsync();
                listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item"), null);
                return;
            }

            PendingIntent pendingIntent = buyIntentBundle.getParcelable(RESPONSE_BUY_INTENT);
            // Stored before the screen starts so handleActivityResult can match the request code
            // and build the Purchase with this item type.
            mRequestCode = requestCode;
            mPurchaseListener = listener;
            mPurchasingItemType = itemType;
            activity.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
        } catch (IntentSender.SendIntentException e) {
            flagEndAsync();
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent."), null);
        } catch (RemoteException e) {
            flagEndAsync();
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while starting purchase flow"), null);
        }
    }

    /**
     * The buy flow's result; false when the request code is not the flow's.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // A result arriving with no purchase pending is also left alone, and neither case touches
        // the async flag.
        if (requestCode != mRequestCode || mPurchaseListener == null) {
            return false;
        }
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        // Clearing the listener before reporting means a repeated result with the same code
        // returns false instead of reporting twice.
        mPurchaseListener = null;
        flagEndAsync();

        if (data == null) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Null data in IAB result"), null);
            return true;
        }

        // getResponseCode reads a missing RESPONSE_CODE as 0, so RESULT_OK with no code counts as
        // success.
        int responseCode = getResponseCode(data.getExtras());
        String purchaseData = data.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA);
        String dataSignature = data.getStringExtra(RESPONSE_INAPP_SIGNATURE);

        // Three outcomes: activity and store both OK leads to parse and verify; RESULT_OK with a
        // store error reports that error; any other activity result reports the store's code if
        // nonzero, else -1005.
        if (resultCode == Activity.RESULT_OK && responseCode == BILLING_RESPONSE_RESULT_OK) {
            if (purchaseData == null || dataSignature == null) {
                listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "IAB returned null purchaseData or dataSignature"), null);
                return true;
            }
            try {
                // Parsing comes before verification and the failure message uses the parsed sku;
                // malformed purchase JSON ends in the catch below with -1002.
                Purchase purchase = new Purchase(mPurchasingItemType, purchaseData, dataSignature);
                if (!verifyPurchase(purchaseData, dataSignature)) {
                    listener.onIabPurchaseFinished(new IabResult(IABHELPER_VERIFICATION_FAILED,
                            "Signature verification failed for sku " + purchase.getSku()), null);
                    return true;
                }
                listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
            } catch (JSONException e) {
                listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data."), null);
            }
        } else if (resultCode == Activity.RESULT_OK) {
            listener.onIabPurchaseFinished(new IabResult(responseCode, "Problem purchasing item."), null);
        } else {
            // E.g. the user backs out with RESULT_CANCELED and no store code, so the listener gets
            // -1005.
            int response = responseCode != BILLING_RESPONSE_RESULT_OK ? responseCode : IABHELPER_USER_CANCELLED;
            listener.onIabPurchaseFinished(new IabResult(response, "User canceled."), null);
        }
        return true;
    }

    /**
     * querySkuDetails false skips the price lookup; moreSkus names products to look up besides the
     * owned ones and may be null.
     */
    public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus,
            final QueryInventoryFinishedListener listener) {
        checkSetupDone("queryInventory");
        flagStartAsync("refresh inventory");
        new Thread(new Runnable() {
            @Override
            public void run() {
                IabResult result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
                // Stays null on failure, so the listener then gets a null inventory with the
                // failing result.
                Inventory inventory = null;
                try {
                    inventory = queryInventory(querySkuDetails, moreSkus);
                } catch (IabException e) {
                    result = e.getResult();
                }
                // Cleared on the worker before posting, so the listener may start the next
                // operation from inside its callback.
                flagEndAsync();
                final IabResult finalResult = result;
                final Inventory finalInventory = inventory;
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onQueryInventoryFinished(finalResult, finalInventory);
                    }
                });
            }
        }).start();
    }

    /**
     * Owned in-app items first, then their details, then the same for subscriptions when
     * supported; RemoteException and JSONException become -1001 and -1002, while an IabException
     * from a step passes through unchanged.
     */
    private Inventory queryInventory(boolean querySkuDetails, List<String> moreSkus) throws IabException {
        Inventory inventory = new Inventory();
        try {
            queryPurchases(inventory, ITEM_TYPE_INAPP);
            if (querySkuDetails) {
                querySkuDetails(inventory, ITEM_TYPE_INAPP, moreSkus);
            }
            if (mSubscriptionsSupported) {
                queryPurchases(inventory, ITEM_TYPE_SUBS);
                if (querySkuDetails) {
                    querySkuDetails(inventory, ITEM_TYPE_SUBS, moreSkus);
                }
            }
        } catch (RemoteException e) {
            throw new IabException(IABHELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory.");
        } catch (JSONException e) {
            throw new IabException(IABHELPER_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory.");
        }
        return inventory;
    }

    private void queryPurchases(Inventory inventory, String itemType) throws RemoteException, JSONException, IabException {
        String continueToken = null;
        // Owned items come page by page: each call passes the last continuation token, and the
        // loop ends when the token is null or empty.
        do {
            Bundle ownedItems = mService.getPurchases(API_VERSION, mContext.getPackageName(), itemType, continueToken);
            int response = getResponseCode(ownedItems);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                throw new IabException(response, "Error refreshing inventory (querying owned items).");
            }
            ArrayList<String> purchaseDataList = ownedItems.getStringArrayList(RESPONSE_INAPP_PURCHASE_DATA_LIST);
            ArrayList<String> signatureList = ownedItems.getStringArrayList(RESPONSE_INAPP_SIGNATURE_LIST);
            // Both lists must be present; the data and signature at the same index belong to one
            // purchase.
            if (purchaseDataList == null || signatureList == null) {
                throw new IabException(IABHELPER_BAD_RESPONSE, "Bundle returned from getPurchases() doesn't contain required fields.");
            }
            for (int i = 0; i < purchaseDataList.size(); ++i) {
                // A purchase whose signature fails is logged and left out, while the rest of the
                // page is still added.
                if (verifyPurchase(purchaseDataList.get(i), signatureList.get(i))) {
                    inventory.addPurchase(new Purchase(itemType, purchaseDataList.get(i), signatureList.get(i)));
                } else {
                    SelvasLog.e(TAG, "[queryPurchases] signature verification failed: " + purchaseDataList.get(i));
                }
            }
            continueToken = ownedItems.getString(INAPP_CONTINUATION_TOKEN);
        } while (continueToken != null && !continueToken.isEmpty());
    }

    private void querySkuDetails(Inventory inventory, String itemType, List<String> moreSkus)
            throws RemoteException, JSONException, IabException {
        // Ids come from owned purchases of this type plus moreSkus, without repeats, e.g. owned
        // [a] and moreSkus [a, b] give [a, b].
        ArrayList<String> skuList = new ArrayList<String>();
        for (Purchase purchase : inventory.getAllPurchases()) {
            if (itemType.equals(purchase.getItemType()) && !skuList.contains(purchase.getSku())) {
                skuList.add(purchase.getSku());
            }
        }
        if (moreSkus != null) {
            for (String sku : moreSkus) {
                if (!skuList.contains(sku)) {
                    skuList.add(sku);
                }
            }
        }
        // With no ids the service is not called and the inventory gets no details of this type.
        if (skuList.isEmpty()) {
            return;
        }

        Bundle querySkus = new Bundle();
        querySkus.putStringArrayList(GET_SKU_DETAILS_ITEM_LIST, skuList);
        Bundle skuDetails = mService.getSkuDetails(API_VERSION, mContext.getPackageName(), itemType, querySkus);
        ArrayList<String> detailsList = skuDetails.getStringArrayList(RESPONSE_GET_SKU_DETAILS_LIST);
        // A missing list is an error even if the bundle's code reads OK; that case becomes -1002
        // instead.
        if (detailsList == null) {
            int response = getResponseCode(skuDetails);
            throw new IabException(response != BILLING_RESPONSE_RESULT_OK ? response : IABHELPER_BAD_RESPONSE,
                    "Error refreshing inventory (querying prices of items).");
        }
        for (String json : detailsList) {
            inventory.addSkuDetails(new SkuDetails(itemType, json));
        }
    }

    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
        List<Purchase> purchases = new ArrayList<Purchase>();
        purchases.add(purchase);
        consumeAsyncInternal(purchases, new OnConsumeMultiFinishedListener() {
            @Override
            public void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results) {
                // The one purchase was wrapped in a list, so the first result is its own.
                listener.onConsumeFinished(purchase, results.get(0));
            }
        });
    }

    public void consumeAsync(List<Purchase> purchases, OnConsumeMultiFinishedListener listener) {
        consumeAsyncInternal(purchases, listener);
    }

    private void consumeAsyncInternal(final List<Purchase> purchases, final OnConsumeMultiFinishedListener listener) {
        checkSetupDone("consume");
        flagStartAsync("consume");
        new Thread(new Runnable() {
            @Override
            public void run() {
                final List<IabResult> results = new ArrayList<IabResult>();
                // Each purchase is consumed in turn and gets its own result, so one failure does
                // not stop the rest; results[i] belongs to purchases[i].
                for (Purchase purchase : purchases) {
                    try {
                        consume(purchase);
                        results.add(new IabResult(BILLING_RESPONSE_RESULT_OK, "Successful consume of sku " + purchase.getSku()));
                    } catch (IabException e) {
                        results.add(e.getResult());
                    }
                }
                flagEndAsync();
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onConsumeMultiFinished(purchases, results);
                    }
                });
            }
        }).start();
    }

    private void consume(Purchase purchase) throws IabException {
        // Only in-app items are consumed; any other type fails with -1010 before the service is
        // called.
        if (!ITEM_TYPE_INAPP.equals(purchase.getItemType())) {
            throw new IabException(IABHELPER_INVALID_CONSUMPTION, "Items of type '" + purchase.getItemType() + "' can't be consumed.");
        }
        String token = purchase.getToken();
        // consumePurchase takes only the token, so a missing or empty one fails with -1007 without
        // a service call.
        if (token == null || token.isEmpty()) {
            throw new IabException(IABHELPER_MISSING_TOKEN, "PurchaseInfo is missing token for sku: " + purchase.getSku());
        }
        try {
            int response = mService.consumePurchase(API_VERSION, mContext.getPackageName(), token);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                throw new IabException(response, "Error consuming sku " + purchase.getSku());
            }
        } catch (RemoteException e) {
            throw new IabException(IABHELPER_REMOTE_EXCEPTION, "Remote exception while consuming. PurchaseInfo: " + purchase);
        }
    }

    private static int getResponseCode(Bundle bundle) {
        // A missing bundle or code reads as 0 (OK); an Integer or a Long code is narrowed to int,
        // and any other type throws ClassCastException.
        Object code = bundle == null ? null : bundle.get(RESPONSE_CODE);
        if (code == null) {
            return BILLING_RESPONSE_RESULT_OK;
        }
        return code instanceof Long ? (int) ((Long) code).longValue() : (Integer) code;
    }

    /**
     * SHA1withRSA over the purchase data, with the app's public key.
     */
    private boolean verifyPurchase(String signedData, String signature) {
        try {
            // The key is decoded and rebuilt on every call; any exception, such as bad base64, a
            // bad key or a null argument, is logged and counted as not verified.
            PublicKey key = KeyFactory.getInstance("RSA")
                    .generatePublic(new X509EncodedKeySpec(Base64.decode(mSignatureBase64.getBytes())));
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(key);
            verifier.update(signedData.getBytes());
            return verifier.verify(Base64.decode(signature.getBytes()));
        } catch (Exception e) {
            SelvasLog.e(TAG, "[verifyPurchase] " + e);
            return false;
        }
    }
}
