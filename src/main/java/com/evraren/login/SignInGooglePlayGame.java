/*
 * Wraps a GoogleApiClient configured for Google Sign-In and the Games API, and reports sign-in
 * outcomes to a single listener. setup() stores the listener and calls init(), which builds the
 * client from options that request a server auth code and an ID, then starts a connect in optional
 * sign-in mode. The interactive sign-in result arrives through onConnected(GoogleSignInAccount),
 * which SelvasPurchaseActivity calls; it caches the account, player ID and server auth code, then
 * notifies through the instance returned by Selvas.getInstance().getGooglePlayGame(). The
 * isConnected flag is set only there and cleared only by signOut(), while isSignedIn() asks the
 * client directly.
 */
package com.evraren.login;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.evraren.api.Selvas;
import com.evraren.internal.context.InternalContext;
import com.evraren.internal.util.SelvasLog;
import com.evraren.internal.util.Util;

public class SignInGooglePlayGame implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
    private static final String TAG = "SignInGooglePlayGame";

    /**
     * Compared by reference in onConnected(GoogleSignInAccount), so delivering the same account
     * object a second time is reported as a failure instead of being cached again.
     */
    private GoogleSignInAccount mSignedInAccount = null;
    private GoogleApiClient mGoogleApiClient = null;
    private Activity mActivity = null;
    /**
     * Set after the first setup() call so that later calls log an error and keep the original
     * listener and client.
     */
    private boolean mSetupDone = false;
    private SignInGooglePlayGameListener mListener = null;
    /**
     * Set true only after an account has been accepted in onConnected(GoogleSignInAccount) and
     * reset by signOut(); SelvasPurchaseActivity reads it to decide whether to call connect()
     * again.
     */
    private boolean isConnected = false;

    /**
     * Request code that SelvasPurchaseActivity passes to startActivityForResult for the sign-in
     * intent and matches again in its onActivityResult.
     */
    public static final int RC_SIGN_IN = 9001;
    public static final int RC_UNUSED = 9002;

    /**
     * Both values stay null until an account is accepted, and they keep their last values after
     * signOut().
     */
    private String mPlayerId;
    private String mServerAuthCode;

    public boolean isConnected() {
        return isConnected;
    }

    public String getPlayerId() {
        return mPlayerId;
    }

    public String getServerAuthToken(){
        return mServerAuthCode;
    }

    public interface SignInGooglePlayGameListener {
        public void onSignInSucceeded();
        public void onSignInFailed();
    }

    public SignInGooglePlayGame(Activity activity) {
        mActivity = activity;
    }

    /**
     * Does nothing when no listener was given to setup(); any Exception or Error the listener
     * throws is caught here, so it never reaches the caller.
     */
    public void notifyListener(boolean success) {
        try {
            if(mListener != null) {
                if(success) {
                    mListener.onSignInSucceeded();
                }
                else {
                    mListener.onSignInFailed();
                }
            }
        }
        catch(Exception e) {

        }
        catch(Error error) {

        }
    }

    @Override
    public void onConnected(@Nullable Bundle bundle) {
        SelvasLog.d(TAG, "onConnected");
    }

    @Override
    public void onConnectionSuspended(int i) {
        SelvasLog.d(TAG, "onConnectionSuspended");
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        SelvasLog.d(TAG, "onConnectionFailed");
    }

    /**
     * mSetupDone is set whenever init() returns without throwing, including when init() returned
     * early because the activity was null, so a second setup() does not retry.
     */
    public void setup(SignInGooglePlayGameListener listener) {
        try {
            if (mSetupDone) {
                SelvasLog.e(TAG, "you cannot call setup() more than once!");
                return;
            }

            mListener = listener;

            init();
            mSetupDone = true;
        }
        catch (Exception e) {
            SelvasLog.d(TAG, "Exception : " + e.toString());
        }
        catch (Error e) {
            SelvasLog.d(TAG, "error : " + e.toString());
        }
    }

    private void init() {
        // An empty string means no error; any non-empty message stops initialisation before a
        // client is built.
        String errorLog = "";
        if (mActivity == null) {
            errorLog = "activity is null!";
        }
        // Already Init
        else if (mSetupDone) {
            errorLog = "you cannot call init() more than once!";
        }
        if (!errorLog.equals("")) {
            SelvasLog.e(TAG, errorLog);
            return;
        }

        String clientId = Util.getMetaStringData(InternalContext.getInstance().getApplicationContext(), "com.evraren.clientId");
        // This starts from the games default sign-in and asks for a server auth code for the
        // client id in the "com.evraren.clientId" manifest meta-data; that code is later exposed
        // by getServerAuthToken().
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN)
                .requestServerAuthCode(clientId)
                .requestId()
                .build();

        try {
            // This object serves as both the connection callbacks and the failure listener;
            // optional sign-in mode lets the client connect without requiring a signed-in account.
            mGoogleApiClient = new GoogleApiClient.Builder(mActivity, this, this)
                    .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                    .addApi(Games.API)
                    .build();

            if(!mGoogleApiClient.isConnected()) {
                mGoogleApiClient.connect(GoogleApiClient.SIGN_IN_MODE_OPTIONAL);
            }
        }
        catch (Exception e) {
            SelvasLog.d(TAG, e.toString());
        }
        catch (Error e) {
            SelvasLog.d(TAG, e.toString());
        }
    }

    /**
     * Returns null until init() has built the client, or if building it threw.
     */
    public GoogleApiClient getGoogleApiClient() {
        if(mGoogleApiClient != null) {
            return mGoogleApiClient;
        }
        else {
            return null;
        }
    }

    /**
     * Does nothing unless the client exists and is connected, so isConnected keeps its value
     * otherwise.
     */
    public void signOut() {
        if(mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
            Games.signOut(mGoogleApiClient);
            mGoogleApiClient.disconnect();
            isConnected = false;
        }
    }

    /**
     * Reports the client's own connection state rather than the isConnected flag, so the two can
     * disagree, for example after an optional-mode connect before any account arrives.
     */
    public boolean isSignedIn() {
        try {
            if(mGoogleApiClient != null) {
                if(mGoogleApiClient.isConnected()) {
                    return true;
                }
            }
        }
        catch(Exception e) {
            return false;
        }
        catch(Error e) {
            return false;
        }

        return false;
    }

    public void signInSilently() {
    }

    public void onConnected(GoogleSignInAccount googleSignInAccount) {
        Log.d(TAG, "onConnected(): connected to Google APIs");

        // A repeated account leaves every cached value unchanged and reports failure.
        if(mSignedInAccount == googleSignInAccount) {
            Selvas.getInstance().getGooglePlayGame().notifyListener(false);
            return;
        }

        isConnected = true;
        mSignedInAccount = googleSignInAccount;
        // The player ID comes from the Games API through mGoogleApiClient, not from the account
        // object.
        mPlayerId = Games.Players.getCurrentPlayerId(mGoogleApiClient);
        mServerAuthCode = googleSignInAccount.getServerAuthCode();
        SelvasLog.d(TAG, "googleSignInAccount mPlayerId : " + mPlayerId);
        SelvasLog.d(TAG, "googleSignInAccount Id : " + googleSignInAccount.getId());
        SelvasLog.d(TAG, "googleSignInAccount Account : " + googleSignInAccount.getAccount());
        SelvasLog.d(TAG, "googleSignInAccount GivenName : " + googleSignInAccount.getGivenName());
        SelvasLog.d(TAG, "googleSignInAccount FamilyName : " + googleSignInAccount.getFamilyName());
        SelvasLog.d(TAG, "googleSignInAccount DisplayName : " + googleSignInAccount.getDisplayName());
        SelvasLog.d(TAG, "googleSignInAccount Email : " + googleSignInAccount.getEmail());
        // Guarded because getPhotoUrl() can return null, and calling toString() on it would throw.
        if(googleSignInAccount.getPhotoUrl() != null) {
            SelvasLog.d(TAG, "googleSignInAccount PhotoUrl : " + googleSignInAccount.getPhotoUrl().toString());
        }
        else {
            SelvasLog.d(TAG, "googleSignInAccount PhotoUrl : null");
        }
        Selvas.getInstance().getGooglePlayGame().notifyListener(true);
    }

    // Logs Google Play services sign-in status codes
    public void onFailed(int statusCode) {
        // Codes outside these cases are not logged; for example, 12501 logs
        // "SIGN_IN_CANCELLED(12501)".
        switch (statusCode) {
        case 4:
            SelvasLog.d(TAG, "NETWORK_ERROR(" + statusCode + ")");
            break;
        case 5:
            SelvasLog.d(TAG, "INVALID_ACCOUNT(" + statusCode + ")");
            break;
        case 7:
            SelvasLog.d(TAG, "NETWORK_ERROR(" + statusCode + ")");
            break;
        case 8:
            SelvasLog.d(TAG, "INTERNAL_ERROR(" + statusCode + ")");
            break;
        case 12500:
            SelvasLog.d(TAG, "SIGN_IN_FAILED(" + statusCode + ")");
            break;
        case 12501:
            SelvasLog.d(TAG, "SIGN_IN_CANCELLED(" + statusCode + ")");
            break;
        case 12502:
            SelvasLog.d(TAG, "SIGN_IN_CURRENTLY_IN_PROGRESS(" + statusCode + ")");
            break;
        }

    }
}
