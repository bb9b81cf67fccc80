/*
 * Wraps each log as a POST to the statistics path, sent without the access token and with no
 * listener, so the response is dropped and the caller never waits.
 */
package com.evraren.internal.statisticsLog.v2;

import com.evraren.api.Constants;
import com.evraren.internal.request.RequestHandler;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends statistics logs to the game server.
 */
public class SelvasStatisticsV2 {

	private static SelvasStatisticsV2 sInstance = null;

	public static SelvasStatisticsV2 getInstance() {
		if (sInstance == null) {
			sInstance = new SelvasStatisticsV2();
		}
		return sInstance;
	}

	public void sendLog(SelvasStatisticsV2Log log) {
		JSONObject request = new JSONObject();
		try {
			request.put("object", Constants.ApiURL.STATISTICS_URL);
			request.put("method", "POST");
			request.put("argument", log.toJson());
			// False turns off the token that JsonRequest attaches by default.
			request.put("isAttachToken", false);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		RequestHandler.getInstance().request(request, null);
	}
}
