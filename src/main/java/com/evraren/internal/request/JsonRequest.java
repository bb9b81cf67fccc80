package com.evraren.internal.request;

import com.evraren.api.Constants;
import com.evraren.internal.info.SelvasUserInfoClass;

import org.json.JSONObject;

/**
 * The request that RequestHandler runs: "url" (a whole URL) or "object" (an API path), "method",
 * "argument", "header" and "isAttachToken" (the access token unless it is false).
 */
class JsonRequest extends BaseRequest {

    private final String mUrl;
    private final String mObject;

    JsonRequest(JSONObject request) {
        super(request.optJSONObject("argument"));
        mObject = request.optString("object", null);
        mUrl = request.optString("url", null);
        mMethod = request.optString("method", SELVAS_GET).toUpperCase();
        mHeader = request.optJSONObject("header");
        if (request.optBoolean("isAttachToken", true)) {
            setAccessToken(SelvasUserInfoClass.getInstance().getAccessToken());
        }
    }

    /**
     * Read on each try, so that a retry after changeToELBDomain goes to the fallback host.
     */
    @Override
    public String path() {
        return mUrl != null ? mUrl : Constants.getInstance().getUrl(mObject, "");
    }

    @Override
    public boolean isNotStatistics() {
        return !Constants.ApiURL.STATISTICS_URL.equals(mObject);
    }
}
