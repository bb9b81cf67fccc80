/*
 * Lazily created singleton that sets up a Firebase app from manifest meta-data and uses its
 * FirebaseInstanceId to read, register and delete the push token. Creating it needs
 * InternalContext to already hold the application context. registerFCMToken reads the current
 * token and passes it to the static registerToken. That method sends app, user and device details
 * in a POST query string and saves the token in user info only on HTTP 200 with error code 1000.
 * If either meta-data value is missing, the instance id stays null and both register and delete do
 * nothing.
 */
package com.evraren.internal.fcm;

import android.content.Context;

import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.iid.FirebaseInstanceId;
import com.evraren.api.Constants;
import com.evraren.internal.context.InternalContext;
import com.evraren.internal.info.SelvasAppInfoClass;
import com.evraren.internal.info.SelvasUserInfoClass;
import com.evraren.internal.request.RequestHandler;
import com.evraren.internal.request.ResponseListener;
import com.evraren.internal.util.DeviceUtils;
import com.evraren.internal.util.SelvasLog;
import com.evraren.internal.util.Util;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class EvraRenFCMManager {

    private static final String TAG = "EvraRenFCMManager";

    /**
     * Created on the first getInstance call and then kept for the life of the process.
     */
    private static EvraRenFCMManager ourInstance;
    private FirebaseInstanceId mFirebaseInstanceId = null;

    public static EvraRenFCMManager getInstance() {
        if (ourInstance == null) {
            ourInstance = new EvraRenFCMManager();
        }

        return ourInstance;
    }

    private EvraRenFCMManager() {
        Context appContext = InternalContext.getInstance().getApplicationContext();

        String senderId = Util.getMetaStringData(appContext, "com.evraren.fcm.senderId");
        String appId = Util.getMetaStringData(appContext, "com.evraren.fcm.appId");

        SelvasLog.d(TAG, "[EvraRenFCMManager] senderId : " + senderId);
        SelvasLog.d(TAG, "[EvraRenFCMManager] appId : " + appId);

        // Firebase is set up only when both meta-data values are present; otherwise
        // mFirebaseInstanceId stays null.
        if (senderId != null && appId != null) {
            FirebaseOptions.Builder builder = new FirebaseOptions.Builder();
            builder.setApplicationId(appId);
            builder.setGcmSenderId(senderId);
            FirebaseOptions options = builder.build();

            // initializeApp without a name creates the default app and throws if one already
            // exists. The fallback then creates a second app named "EvraRen", the name EvraRenFII
            // looks up.
            try {
                mFirebaseInstanceId = FirebaseInstanceId.getInstance(FirebaseApp.initializeApp(appContext, options));
            } catch (Exception e) {
                // 기본 앱이 이미 있으면 이름을 붙인 앱으로 초기화한다.
                mFirebaseInstanceId = FirebaseInstanceId.getInstance(FirebaseApp.initializeApp(appContext, options, "EvraRen"));
            }
        }
    }

    // fcm토큰을 등록한다. 서버에 등록한다.
    public void registerFCMToken(Context context) {
        SelvasLog.d(TAG, "[registerFCMToken] context : " + context + " mFirebaseInstanceId : " + mFirebaseInstanceId);

        if (mFirebaseInstanceId == null) {
            return;
        }
        String instanceId = mFirebaseInstanceId.getId();
        // getToken can return null while no token has been made yet. Then nothing is registered
        // here, and the refresh service registers the token once it arrives.
        String newToken = mFirebaseInstanceId.getToken();

        SelvasLog.d(TAG, "[registerFCMToken] instanceId : " + instanceId);
        // Only whether a token exists is logged; the token itself is masked.
        SelvasLog.d(TAG, "[registerFCMToken] instanceToken : " + (newToken != null ? "<hidden>" : null));

        if (newToken != null) {
            registerToken(newToken, context);
        }
    }

    // FCM 인스턴스를 삭제한다.
    public void deleteFCMInstance() {
        if (mFirebaseInstanceId == null) {
            return;
        }
        String instanceId = mFirebaseInstanceId.getId();
        String newToken = mFirebaseInstanceId.getToken();

        SelvasLog.d(TAG, "[deleteFCMInstance] instanceId : " + instanceId);
        SelvasLog.d(TAG, "[deleteFCMInstance] instanceToken : " + (newToken != null ? "<hidden>" : null));

        try {
            // An IOException is only printed, and the field keeps its instance.
            mFirebaseInstanceId.deleteInstanceId();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Static so that EvraRenFII can register a refreshed token without creating this manager and
     * its Firebase setup.
     */
    public static void registerToken(final String newToken, Context context) {
        SelvasAppInfoClass appinfo = SelvasAppInfoClass.getInstance();
        SelvasUserInfoClass userInfo = SelvasUserInfoClass.getInstance();
        DeviceUtils deviceUtil = DeviceUtils.getInstance();

        JSONObject body = new JSONObject();
        JSONObject requestParams = new JSONObject();

        try {
            // These values are escaped into the URL query string. The body object only tells
            // RequestHandler which URL and method to use, and that no auth token should be
            // attached.
            requestParams.put("client_id", appinfo.getGameClientId());
            requestParams.put("push_id", newToken);
            requestParams.put("udid", deviceUtil.getUdid());
            requestParams.put("user_id", userInfo.getUserId());
            requestParams.put("os_name", deviceUtil.getOs());
            requestParams.put("country", userInfo.getCountry());
            requestParams.put("app_ver", appinfo.getAppVersion());
            requestParams.put("market", appinfo.getStoreType());
            requestParams.put("package_name", context.getPackageName());
            // Advertisement and night flags are always sent as true.
            requestParams.put("advertisement", true);
            requestParams.put("night", true);
            requestParams.put("language", userInfo.getInternalLanguage());
            requestParams.put("level", userInfo.getLevel());

            body.put("url", Constants.getInstance().getUrl(Constants.ApiURL.REGISTER_PUSH_ID, "?" + Util.escapeUrlString(null, requestParams)));
            body.put("method", "POST");
            body.put("isAttachToken", false);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        RequestHandler.getInstance().request(body, new ResponseListener() {
            @Override
            public void onResponse(String url, String method, int code, String response) {
                // A non-200 status is only logged. On 200, only an "error" value of 1000 counts as
                // success and caches the token; other codes and bad JSON are ignored.
                if (code != 200) {
                    SelvasLog.d(TAG, "[onResponse] fcm token register failed");
                } else {
                    try {
                        JSONObject json = new JSONObject(response);
                        int error = json.getInt("error");

                        if (error == 1000) {
                            SelvasLog.d(TAG, "[onResponse] fcm token register successed");
                            SelvasUserInfoClass.getInstance().setFCMToken(newToken);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }
}
