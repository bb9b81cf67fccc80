/*
 * Builds game-server URLs by joining a host read from manifest meta-data, an API path from ApiURL
 * and a suffix such as a query string. The host is looked up again on every call. Once
 * changeToELBDomain sets the static flag, later URLs use the fallback host when it is present and
 * the primary host otherwise. With neither entry, the host is empty and a URL is just the path.
 */
package com.evraren.api;

import android.content.Context;

import com.evraren.internal.context.InternalContext;
import com.evraren.internal.util.Util;

/**
 * The game server's addresses. The host is the manifest meta-data "com.evraren.server" (for
 * example https://game.example:443) and its fallback "com.evraren.server.elb", used after an
 * UnknownHostException.
 */
public class Constants {

	private static Constants sInstance = null;
	/**
	 * Set only by changeToELBDomain and never cleared, so the switch lasts for the rest of the
	 * process.
	 */
	private static boolean sIsELBDomain = false;

	public static class ApiURL {
		public static final String GET_TIMELINE_DOMAIN = "/v1/chat/domain";
		public static final String REGISTER_PUSH_ID = "/v1/push/register";
		public static final String REGISTER_RECEIPT_URL = "/v1/receipts/register";
		public static final String GET_RECEIPTS_URL = "/v1/receipts";
		public static final String FINISH_TRANSACTION_URL = "/v1/transactions/finish";
		public static final String TRANSACTION_URL = "/v1/transactions";
		public static final String ALIPAY_RECEIPT_URL = "/v1/alipay/receipt";
		public static final String ALIPAY_PAGE_URL = "/v1/alipay/pay";
		public static final String STATISTICS_URL = "/v1/statistics";
		public static final String LOCAL_USER_URL = "/v1/users/me";
		public static final String PROFILE_IMAGE_URL = "/v1/users/me/image";
		public static final String PAGE_URL = "/v1/pages/";
	}

	public static Constants getInstance() {
		if (sInstance == null) {
			sInstance = new Constants();
		}
		return sInstance;
	}

	private String getHost() {
		Context context = InternalContext.getInstance().getApplicationContext();
		// A missing fallback entry gives null here, which drops through to the primary host.
		String host = sIsELBDomain ? Util.getMetaStringData(context, "com.evraren.server.elb") : null;
		if (host == null) {
			host = Util.getMetaStringData(context, "com.evraren.server");
		}
		return host == null ? "" : host;
	}

	public String getUrl(String api, String suffix) {
		return getHost() + api + suffix;
	}

	public boolean isHttps() {
		return getHost().startsWith("https:");
	}

	public static void changeToELBDomain() {
		sIsELBDomain = true;
	}
}
