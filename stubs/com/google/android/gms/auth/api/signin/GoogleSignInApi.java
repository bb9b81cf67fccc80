/*
 * Stand-in for Google Play services (not served). The sign-in screen is not rebuilt: its result
 * Intent carries the account under EXTRA_ACCOUNT, as whoever answers the screen puts it there;
 * with none, the sign-in is cancelled (12501). With no Intent at all there is no result (null).
 */
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Status;

public class GoogleSignInApi {

    public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";
    public static final String EXTRA_ACCOUNT = "googleSignInAccount";
    private static final int SIGN_IN_CANCELLED = 12501;

    private GoogleApiClient mSigningInClient = null;

    public Intent getSignInIntent(GoogleApiClient client) {
        mSigningInClient = client;
        return new Intent(ACTION_SIGN_IN);
    }

    public GoogleSignInResult getSignInResultFromIntent(Intent data) {
        if (data == null) {
            return null;
        }
        GoogleSignInAccount account = (GoogleSignInAccount) data.getSerializableExtra(EXTRA_ACCOUNT);
        if (account == null) {
            return new GoogleSignInResult(null, new Status(SIGN_IN_CANCELLED));
        }
        if (mSigningInClient != null) {
            mSigningInClient.setSignedInAccount(account);
        }
        return new GoogleSignInResult(account, new Status(0));
    }
}
