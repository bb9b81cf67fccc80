/*
 * When Firebase refreshes the token, this service sets the SDK's application context if it is
 * missing. It then gets the instance id from the default Firebase app, or else from the "EvraRen"
 * named app, and registers the token through EvraRenFCMManager.registerToken.
 */
package com.evraren.internal.fcm;

import android.content.Context;

import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.evraren.internal.context.InternalContext;
import com.evraren.internal.util.SelvasLog;

public class EvraRenFII extends FirebaseInstanceIdService {
    private static final String TAG = "EvraRenFII";

    private FirebaseInstanceId mFirebaseInstanceId = null;

    @Override
    public void onTokenRefresh() {
        Context context = getApplicationContext();

        // Set only if missing, since the service can run before the SDK has started in this
        // process.
        if (InternalContext.getInstance().getApplicationContext() == null) {
            InternalContext.getInstance().setApplicationContext(context);
        }

        try {
            mFirebaseInstanceId = FirebaseInstanceId.getInstance();
        } catch (Exception e) {
            try {
                mFirebaseInstanceId = FirebaseInstanceId.getInstance(FirebaseApp.getInstance("EvraRen"));
            } catch (Exception e1) {
                mFirebaseInstanceId = null;
            }
        }

        // If neither app is found, an empty token is still passed on for registration, and a null
        // token from getToken is passed on too.
        String newToken = "";
        if (mFirebaseInstanceId != null) {
            newToken = mFirebaseInstanceId.getToken();
        }
        SelvasLog.d(TAG, "[onTokenRefresh] token : " + (newToken != null ? "<hidden>" : null));
        EvraRenFCMManager.registerToken(newToken, context);
    }
}
