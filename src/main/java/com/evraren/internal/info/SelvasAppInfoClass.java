package com.evraren.internal.info;

import android.content.Context;
import android.content.pm.PackageManager;

import com.evraren.internal.context.InternalContext;
import com.evraren.internal.util.Util;

/**
 * The game's own values: the client id from the start, the app version from the package, and the
 * store type and PT flag from the manifest meta-data "com.evraren.storeType" and "com.evraren.isPT".
 */
public class SelvasAppInfoClass {

    private static SelvasAppInfoClass sInstance = null;
    private String mGameClientId = null;

    public static SelvasAppInfoClass getInstance() {
        if (sInstance == null) {
            sInstance = new SelvasAppInfoClass();
        }
        return sInstance;
    }

    public String getGameClientId() {
        return mGameClientId;
    }

    public void setGameClientId(String gameClientId) {
        mGameClientId = gameClientId;
    }

    public String getAppVersion() {
        Context context = InternalContext.getInstance().getApplicationContext();
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public String getStoreType() {
        String storeType = Util.getMetaStringData(InternalContext.getInstance().getApplicationContext(), "com.evraren.storeType");
        return storeType == null ? "GooglePlayStore_IAP" : storeType;
    }

    public boolean isPT() {
        return Boolean.parseBoolean(Util.getMetaStringData(InternalContext.getInstance().getApplicationContext(), "com.evraren.isPT"));
    }
}
