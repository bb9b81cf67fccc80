/* Stand-in for Google Play services (not served): the games API, whose player is the client's signed-in account. */
package com.google.android.gms.games;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;

public final class Games {

    public static final Api<Void> API = new Api<Void>();
    public static final Players Players = new Players();

    public static void signOut(GoogleApiClient client) {
        client.setSignedInAccount(null);
    }

    public static class Players {
        public String getCurrentPlayerId(GoogleApiClient client) {
            GoogleSignInAccount account = client.getSignedInAccount();
            return account == null ? null : account.getId();
        }
    }
}
