/*
 * Runs a short-lived, title-less activity that performs one of three flows, chosen by the integer
 * extra "com.evraren.PURPOSE", and then finishes itself. Type 1 runs an in-app purchase through
 * the shared SelvasIabHelper and passes the result to the listener from SelvasPayment. Type 2
 * starts a user-initiated sign-in through GameHelper and finishes when Selvas reports completion.
 * Type 3 launches the Google Sign-In intent built from SignInGooglePlayGame's client.
 * onActivityResult routes results by the same type, and onStart/onStop wrap the activity's visible
 * lifetime in a statistics session.
 */
package com.evraren.purchase;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.evraren.api.Selvas;
import com.evraren.api.SelvasString;
import com.evraren.internal.context.InternalContext;
import com.evraren.internal.statisticsLog.v2.SelvasSessionHandler;
import com.evraren.internal.util.SelvasLog;
import com.evraren.login.SignInGooglePlayGame;
import com.evraren.playgames.GameHelper;
import com.evraren.purchase.google.IabResult;
import com.evraren.purchase.google.Purchase;
import com.evraren.purchase.google.SelvasIabHelper;

public class SelvasPurchaseActivity extends Activity{
    /**
     * Request code for the purchase flow, reused by onDestroy to close that child activity if it
     * is still pending.
     */
    final static int SelvasRequestCode = 16571;

    private static final String TAG = "SelvasPurchaseActivity";
    SelvasIabHelper mSelvasIabHelper;
    SelvasIabPurchaseListener mSelvasIabPurchaseListener;
    String mSku;
    String mItemType;
    String mPayload;
    /**
     * Read once in onCreate; it defaults to 0 when the extra is missing, which takes the final
     * branch and finishes at once. onActivityResult uses it to choose the result path.
     */
    int mActivityType;
    Selvas mSelvas;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Falls back to this activity as the application context when none has been set, so later
        // InternalContext lookups have a context.
        if(InternalContext.getInstance().getApplicationContext() == null) {
            InternalContext.getInstance().setApplicationContext(this);
        }

        mSelvas = Selvas.getInstance();
        // Without the Selvas singleton none of the flows can run.
        if(mSelvas == null) {
            finish();
            return;
        }

        Intent intent = getIntent();
        mActivityType = intent.getIntExtra("com.evraren.PURPOSE", 0);

        SelvasLog.d(TAG, "[onCreate] this : " + this + ", mActivityType : " + mActivityType);

        // 1: purchase, 2: Google login via GameHelper, 3: Google Sign-In API
        if(mActivityType == 1) {
            try {
                mSelvasIabHelper = SelvasPayment.INSTANCE.getSelvasIabHelper();
                mSelvasIabPurchaseListener = SelvasPayment.INSTANCE.getSelvasIabPurchaseListener();

                // With no external purchase listener, the activity closes without starting a
                // purchase.
                if(SelvasPayment.INSTANCE.notHaveExternalPurchaseListener()) {
                    finish();
                    return;
                }

                mSku = intent.getStringExtra("com.evraren.SKU");
                mItemType = intent.getStringExtra("com.evraren.ITEMTYPE");
                mPayload = intent.getStringExtra("com.evraren.PAYLOAD");

                // When another asynchronous operation is still running, it is ended and reported
                // as failure code -1005 instead of starting a second purchase flow.
                if(mSelvasIabHelper != null && mSelvasIabHelper.isAsyncInProgress()) {
                    mSelvasIabHelper.flagEndAsync();
                    IabResult result = new IabResult(-1005, SelvasString.getString(10));
                    mSelvasIabPurchaseListener.onSelvasIabPurchase(result, null);
                    finish();
                    return;
                }

                // The finish callback forwards the result and closes the activity, so each
                // completed purchase ends this activity.
                mSelvasIabHelper.launchPurchaseFlow(this, mSku, mItemType, SelvasRequestCode,
                        new SelvasIabHelper.OnIabPurchaseFinishedListener() {
                            @Override
                            public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
                                mSelvasIabPurchaseListener.onSelvasIabPurchase(result, purchase);

                                finish();
                            }
                        }, mPayload);
            }
            catch (Exception e) {
                // Any exception while starting the purchase is reported as result code 3 carrying
                // the exception's message.
                IabResult result = new IabResult(3, e.getMessage());
                mSelvasIabPurchaseListener.onSelvasIabPurchase(result, null);
                finish();
            }
        }
        else if(mActivityType == 2) {
            try {
                GameHelper gameHelper = mSelvas.getSelvasGameHelper();

                if(gameHelper == null) {
                    finish();
                    return;
                }

                // The completion callback is registered before sign-in starts, so finish() runs
                // when Selvas reports the flow has ended rather than in onActivityResult.
                mSelvas.setInternalActivityGoogleSignInListener(this, new Selvas.InternalActivityGoogleLoginListener() {
                    @Override
                    public void onFinished() {
                        SelvasLog.d(TAG, "onFinished");
                        finish();
                    }
                });

                gameHelper.beginUserInitiatedSignIn(SelvasPurchaseActivity.this, false);
            }
            catch (Exception e) {
                finish();
            }
            catch (Error error) {
                finish();
            }
        }
        else if(mActivityType == 3) {
            SignInGooglePlayGame signInGooglePlayGame = mSelvas.getGooglePlayGame();
            // Reconnects in optional mode when the wrapper has not recorded a signed-in account; a
            // null client means setup() never built one, so the activity finishes below.
            if(!signInGooglePlayGame.isConnected() && signInGooglePlayGame.getGoogleApiClient() != null) {
                signInGooglePlayGame.getGoogleApiClient().connect(GoogleApiClient.SIGN_IN_MODE_OPTIONAL);
            }
            if(signInGooglePlayGame.getGoogleApiClient() != null) {
                SelvasLog.d(TAG,"onCreate GoogleApiClient exist");
                Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(signInGooglePlayGame.getGoogleApiClient());
                // The result returns to onActivityResult under RC_SIGN_IN.
                startActivityForResult(signInIntent, SignInGooglePlayGame.RC_SIGN_IN);
            }
            else {
                SelvasLog.d(TAG,"onCreate GoogleApiClient null");
                finish();
            }
        }
        else {
            finish();
        }
    }

    @Override
    protected void onStart() {
        // Session start
        SelvasSessionHandler.getInstance().startSession();
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Only the purchase flow sets mSelvasIabHelper, so this runs only for type 1; a purchase
        // still pending at destruction is ended, reported as -1005, and its child activity is
        // closed.
        if(mSelvasIabHelper != null && mSelvasIabHelper.isAsyncInProgress()) {
            mSelvasIabHelper.flagEndAsync();
            IabResult result = new IabResult(-1005, SelvasString.getString(10));
            mSelvasIabPurchaseListener.onSelvasIabPurchase(result, null);
            finishActivity(SelvasRequestCode);
        }
    }

    @Override
    protected void onStop() {
        // Session end
        SelvasSessionHandler.getInstance().stopSession(false);
        super.onStop();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if(mActivityType == 1) {
            // handleActivityResult returns true when it consumed the result; a null helper also
            // takes the empty branch, so super is not called in either case.
            if (mSelvasIabHelper == null || mSelvasIabHelper.handleActivityResult(requestCode, resultCode, intent)) {
            } else {
                // not handled, so handle it ourselves
                super.onActivityResult(requestCode, resultCode, intent);
            }
        }
        else if(mActivityType == 2) {
            // The result is forwarded to Selvas, and the activity closes later through the
            // onFinished callback registered in onCreate.
            mSelvas.onActivityResult(requestCode, resultCode, intent);
            super.onActivityResult(requestCode, resultCode, intent);

        }
        else if(mActivityType == 3) {
            super.onActivityResult(requestCode, resultCode, intent);
            SelvasLog.d(TAG,"onActivityResult");
            SelvasLog.d(TAG,"requestCode : " + requestCode + " resultCode : " + resultCode);

            if (requestCode == SignInGooglePlayGame.RC_SIGN_IN) {
                // The connection state is only logged here and does not affect the outcome.
                if(mSelvas.getGooglePlayGame().getGoogleApiClient().isConnected()) {
                    SelvasLog.d(TAG,"Api Client connected");
                }
                else {
                    SelvasLog.d(TAG,"Api Client not connected");
                }
                // On success the account goes to onConnected(), which notifies the listener; on
                // failure, or with no result intent, only the status is logged before false is reported.
                GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(intent);

                if(result != null && result.isSuccess()) {
                    mSelvas.getGooglePlayGame().onConnected(result.getSignInAccount());
                }
                else {
                    if(result != null && result.getStatus() != null) {
                        SelvasLog.d(TAG,"Status msg : "+ result.getStatus().getStatusMessage() + " code : " +result.getStatus().getStatus().getStatusCode());
                    }
                    mSelvas.getGooglePlayGame().notifyListener(false);
                }
            }
            else {
                // Any other request code is reported as a failed sign-in.
                mSelvas.getGooglePlayGame().notifyListener(false);
            }

            // Every type-3 result closes the activity, whether sign-in succeeded or not.
            finish();
        }
        else {
            super.onActivityResult(requestCode, resultCode, intent);
        }
    }
}
