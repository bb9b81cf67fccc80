/*
 * Stand-in for Firebase (not served): each app's instance id and push token, made here. A new
 * token is told to the app's FirebaseInstanceIdService through an INSTANCE_ID_EVENT intent.
 */
package com.google.firebase.iid;

import android.content.Intent;

import com.google.firebase.FirebaseApp;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class FirebaseInstanceId {

    private static final Map<FirebaseApp, FirebaseInstanceId> sInstances = new HashMap<FirebaseApp, FirebaseInstanceId>();

    private final FirebaseApp mApp;
    private String mId = null;
    private String mToken = null;

    private FirebaseInstanceId(FirebaseApp app) {
        mApp = app;
    }

    public static FirebaseInstanceId getInstance() {
        return getInstance(FirebaseApp.getInstance());
    }

    public static synchronized FirebaseInstanceId getInstance(FirebaseApp app) {
        FirebaseInstanceId instanceId = sInstances.get(app);
        if (instanceId == null) {
            instanceId = new FirebaseInstanceId(app);
            sInstances.put(app, instanceId);
        }
        return instanceId;
    }

    public synchronized String getId() {
        if (mId == null) {
            mId = UUID.randomUUID().toString();
        }
        return mId;
    }

    /**
     * Makes the token locally on the first call, returns it at once and starts the refresh service
     * itself; Firebase gets the token from its servers and can return null until it arrives.
     */
    public synchronized String getToken() {
        if (mToken == null) {
            byte[] random = new byte[32];
            new SecureRandom().nextBytes(random);
            StringBuilder token = new StringBuilder(getId()).append(':');
            for (byte b : random) {
                token.append(String.format("%02x", b & 0xff));
            }
            mToken = token.toString();
            Intent event = new Intent(FirebaseInstanceIdService.ACTION_INSTANCE_ID_EVENT);
            event.setPackage(mApp.getApplicationContext().getPackageName());
            mApp.getApplicationContext().startService(event);
        }
        return mToken;
    }

    public synchronized void deleteInstanceId() throws IOException {
        mId = null;
        mToken = null;
    }
}
