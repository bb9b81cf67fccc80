/* Stand-in for Google Play services (not served): a signed-in Google account. */
package com.google.android.gms.auth.api.signin;

import android.accounts.Account;
import android.net.Uri;

import java.io.Serializable;

public class GoogleSignInAccount implements Serializable {

    private final String mId;
    private final String mEmail;
    private final String mDisplayName;
    private final String mServerAuthCode;

    public GoogleSignInAccount(String id, String email, String displayName, String serverAuthCode) {
        mId = id;
        mEmail = email;
        mDisplayName = displayName;
        mServerAuthCode = serverAuthCode;
    }

    public String getId() {
        return mId;
    }

    public String getEmail() {
        return mEmail;
    }

    public Account getAccount() {
        return mEmail == null ? null : new Account(mEmail, "com.google");
    }

    public String getDisplayName() {
        return mDisplayName;
    }

    public String getGivenName() {
        return mDisplayName == null ? null : mDisplayName.split(" ")[0];
    }

    public String getFamilyName() {
        String[] names = mDisplayName == null ? new String[0] : mDisplayName.split(" ");
        return names.length > 1 ? names[names.length - 1] : null;
    }

    /**
     * Always null in this stub, while Play services gives the account's photo URL when the profile
     * was requested.
     */
    public Uri getPhotoUrl() {
        return null;
    }

    public String getServerAuthCode() {
        return mServerAuthCode;
    }
}
