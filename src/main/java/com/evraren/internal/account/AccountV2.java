package com.evraren.internal.account;

import com.evraren.api.Constants;
import com.evraren.api.Selvas;
import com.evraren.internal.request.RequestHandler;
import com.evraren.internal.request.ResponseListener;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The signed-in user's account at the game server.
 */
public class AccountV2 {

	private static AccountV2 sInstance = null;

	public static AccountV2 getInstance() {
		if (sInstance == null) {
			sInstance = new AccountV2();
		}
		return sInstance;
	}

	/**
	 * Asks the game server for the signed-in user's info: {"result": {..., "profile_image": url}}.
	 * There is no cache, so every call asks the server whatever isRefresh says.
	 */
	public void localUser(boolean isRefresh, final Selvas.SelvasResponseListener listener) {
		JSONObject request = new JSONObject();
		try {
			request.put("object", Constants.ApiURL.LOCAL_USER_URL);
			request.put("method", "GET");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		RequestHandler.getInstance().request(request, new ResponseListener() {
			@Override
			public void onResponse(String url, String method, int responseCode, String response) {
				JSONObject json;
				try {
					json = new JSONObject(response);
				} catch (JSONException e) {
					json = new JSONObject();
				}
				int error = json.optInt("error", 600);
				if (responseCode == 200 && error == 1000) {
					listener.onSuccess(200, error, json);
				} else {
					listener.onError(200, error, json);
				}
			}
		});
	}
}
