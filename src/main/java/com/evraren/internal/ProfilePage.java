package com.evraren.internal;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.evraren.api.Constants;
import com.evraren.api.Selvas;
import com.evraren.internal.info.SelvasUserInfoClass;
import com.evraren.internal.util.SelvasLog;
import com.evraren.internal.util.Util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows the page that SelvasWebUI names: "web_url_page" loads the url of extra_start_param, every
 * other page the game server's page of that name with extra_start_param's values and the access
 * token as its query. The page reports through the JavaScript interface "hubBridge":
 * invoke("onSuccess", json) and invoke("onError", json) reach the listener, then the page closes;
 * invoke("close") and the back key close it with error 906 (user closed).
 */
public class ProfilePage extends Activity {
	private static final String TAG = "ProfilePage";

	private String mPage;
	private Selvas.SelvasResponseListener mListener;

	@SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mPage = SelvasWebUI.getInstance().getPage();
		mListener = SelvasWebUI.getInstance().getSelvasResponseListener();

		WebView webView = new WebView(this);
		setContentView(webView);
		webView.setWebViewClient(new WebViewClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.addJavascriptInterface(new HubBridgeObj(), "hubBridge");
		webView.loadUrl(getPageUrl());
	}

	private String getPageUrl() {
		JSONObject params = new JSONObject();
		try {
			String startParam = getIntent().getStringExtra("extra_start_param");
			if (startParam != null) {
				params = new JSONObject(startParam);
			}
		} catch (JSONException e) {
			SelvasLog.e(TAG, "[getPageUrl] extra_start_param : " + e.getMessage());
		}
		if ("web_url_page".equals(mPage)) {
			return params.optString("url");
		}
		String query = Util.escapeUrlString(SelvasUserInfoClass.getInstance().getAccessToken(), params);
		return Constants.getInstance().getUrl(Constants.ApiURL.PAGE_URL + mPage, query == null ? "" : "?" + query);
	}

	@Override
	public void onBackPressed() {
		report("close", null);
	}

	/**
	 * Reports once and closes. A login or account page's new user is stored before the listener
	 * hears of it.
	 */
	private synchronized void report(String functionName, JSONObject json) {
		Selvas.SelvasResponseListener listener = mListener;
		mListener = null;
		if (listener != null) {
			if ("onSuccess".equals(functionName)) {
				JSONObject result = json.optJSONObject("result");
				if (mPage.startsWith("login") && result != null && result.has("user_id")) {
					SelvasUserInfoClass.getInstance().setUserid(result.optString("user_id"));
					SelvasUserInfoClass.getInstance().setAccessToken(result.optString("access_token", null));
				}
				listener.onSuccess(200, 1000, json);
			} else if ("onError".equals(functionName)) {
				listener.onError(200, json.optInt("error", 600), json);
			} else {
				JSONObject closed = new JSONObject();
				try {
					closed.put("result", "user closed");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				listener.onError(200, 906, closed);
			}
		}
		finish();
	}

	private class HubBridgeObj {
		@JavascriptInterface
		public void invoke(String functionName, String context) {
			JSONObject json = new JSONObject();
			try {
				if (context != null && !context.isEmpty()) {
					json = new JSONObject(context);
				}
			} catch (JSONException e) {
				SelvasLog.e(TAG, "[invoke] " + functionName + " : " + e.getMessage());
			}
			report(functionName, json);
		}

		@JavascriptInterface
		public void agreeDetailApi(String urlLink) {
			Intent urlIntent = new Intent(Intent.ACTION_VIEW);
			urlIntent.setData(Uri.parse(urlLink));
			startActivity(urlIntent);
		}
	}
}
