/*
 * Tests the SDK's base services against the stub GameServer and a few local HTTP servers. It
 * covers initialize and the app info it reads from meta-data, the RequestHandler request path with
 * its retries, fallback host and TLS checks, the user info store with its language and country
 * rules, and the multipart log upload. request() is the common path: it wraps object, method,
 * argument and a header into one JSON request and blocks on a Response latch until the handler
 * calls back.
 */
package com.evraren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.evraren.api.Constants;
import com.evraren.api.Selvas;
import com.evraren.api.SelvasString;
import com.evraren.internal.context.InternalContext;
import com.evraren.internal.info.SelvasAppInfoClass;
import com.evraren.internal.info.SelvasUserInfoClass;
import com.evraren.internal.request.BytesRequest;
import com.evraren.internal.request.RequestHandler;
import com.evraren.internal.request.ResponseListener;
import com.evraren.internal.util.DeviceUtils;
import com.evraren.stubs.GameServer;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import org.json.JSONObject;
import org.junit.Test;

public class FoundationTest extends GameTest {

	/** A request's answer as RequestHandler hands it on. */
	static class Response implements ResponseListener {
		/**
		 * The latch lets the test thread wait for the callback from the handler's thread; body
		 * stays null when the response text is not JSON.
		 */
		final CountDownLatch latch = new CountDownLatch(1);
		int code;
		JSONObject body;

		@Override
		public void onResponse(String url, String method, int responseCode, String response) {
			code = responseCode;
			try {
				body = new JSONObject(response);
			} catch (Exception e) {
				body = null;
			}
			latch.countDown();
		}

		Response await() throws InterruptedException {
			// Fails with "no response" instead of hanging when nothing calls back within 20
			// seconds.
			assertTrue("no response", latch.await(20, TimeUnit.SECONDS));
			return this;
		}
	}

	private static Response request(String object, String method, JSONObject argument) throws Exception {
		Response response = new Response();
		JSONObject request = new JSONObject().put("object", object).put("method", method).put("argument", argument)
				.put("header", new JSONObject().put("x-profile", "v1n"));
		RequestHandler.getInstance().request(request, response);
		return response.await();
	}

	@Test
	public void startHoldsTheGamesValues() {
		assertEquals("GooglePlayStore_IAP", SelvasAppInfoClass.getInstance().getStoreType());
		assertFalse(SelvasAppInfoClass.getInstance().isPT());

		// The context is cleared first, so the assertSame below shows that initialize set it
		// again.
		InternalContext.getInstance().setApplicationContext(null);
		setMetaData("com.evraren.storeType", "Alipay_IAP");
		setMetaData("com.evraren.isPT", "true");
		Selvas.initialize(game, "GAME0002");
		assertSame(game.getApplicationContext(), InternalContext.getInstance().getApplicationContext());
		assertEquals("GAME0002", SelvasAppInfoClass.getInstance().getGameClientId());
		assertEquals("4.0.0.0004", SelvasAppInfoClass.getInstance().getAppVersion());
		assertEquals("Alipay_IAP", SelvasAppInfoClass.getInstance().getStoreType());
		assertTrue(SelvasAppInfoClass.getInstance().isPT());
		assertTrue(Selvas.getInstance().getGooglePlayGame() != null);
		assertTrue(Selvas.getInstance().getSelvasGameHelper() != null);
	}

	@Test
	public void requestReachesTheServerWithArgumentHeaderAndToken() throws Exception {
		SelvasUserInfoClass.getInstance().setAccessToken("token-1");

		Response post = request(Constants.ApiURL.REGISTER_RECEIPT_URL, "POST", new JSONObject().put("receiptData", "r1"));
		assertEquals(200, post.code);
		assertEquals(1000, post.body.getInt("error"));
		GameServer.Received received = server.getReceived(Constants.ApiURL.REGISTER_RECEIPT_URL).get(0);
		assertEquals("r1", received.json().getString("receiptData"));
		// A POST puts the access token into the JSON body next to the argument, and the request's
		// header reaches the server as an HTTP header.
		assertEquals("token-1", received.json().getString("access_token"));
		assertEquals("v1n", received.headers.get("x-profile"));

		// GET carries the argument and the token in the query
		request(Constants.ApiURL.ALIPAY_RECEIPT_URL, "GET", new JSONObject().put("order_id", "o 1&2"));
		received = server.getReceived(Constants.ApiURL.ALIPAY_RECEIPT_URL).get(0);
		// The space and the ampersand must be encoded into the query, or the server would read a
		// different order_id.
		assertEquals("o 1&2", received.query.get("order_id"));
		assertEquals("token-1", received.query.get("access_token"));
	}

	@Test
	public void requestToADownHostGivesTheErrorBodyAfterRetries() throws Exception {
		// With the server stopped every attempt fails, and the listener gets code 600 with a body
		// built by the handler itself rather than by a server.
		server.stop();
		Response response = request(Constants.ApiURL.REGISTER_RECEIPT_URL, "POST", new JSONObject());
		assertEquals(600, response.code);
		assertEquals(600, response.body.getInt("error"));
		assertEquals(SelvasString.getString(13), response.body.getString("result"));
		assertTrue(response.body.getBoolean("exception"));
	}

	@Test
	public void requestKeepsThePlatformsCertificateAndHostChecks() throws Exception {
		SSLSocketFactory platform = HttpsURLConnection.getDefaultSSLSocketFactory();
		assertEquals(200, request(Constants.ApiURL.REGISTER_RECEIPT_URL, "POST", new JSONObject().put("receiptData", "r3")).code);
		// The platform's default socket factory must still be the same object after a request.
		assertSame(platform, HttpsURLConnection.getDefaultSSLSocketFactory());

		// the server's certificate names localhost, not its address
		setMetaData("com.evraren.server", server.getUrl().replace("localhost", "127.0.0.1"));
		assertEquals(600, request(Constants.ApiURL.REGISTER_RECEIPT_URL, "POST", new JSONObject().put("receiptData", "r4")).code);
		assertEquals(1, server.getReceived(Constants.ApiURL.REGISTER_RECEIPT_URL).size());
	}

	@Test
	public void retryAfterAnErrorStatusReportsTheRetrysAnswer() throws Exception {
		final AtomicInteger calls = new AtomicInteger();
		// Port 0 lets the system pick a free port; the handler answers 503 to the first call and
		// 200 after that, always with the same body.
		HttpServer busyOnce = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		busyOnce.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				byte[] body = "{\"error\":1000}".getBytes("UTF-8");
				exchange.sendResponseHeaders(calls.incrementAndGet() == 1 ? 503 : 200, body.length);
				exchange.getResponseBody().write(body);
				exchange.close();
			}
		});
		busyOnce.start();
		try {
			setMetaData("com.evraren.server", "http://localhost:" + busyOnce.getAddress().getPort());
			Response response = request(Constants.ApiURL.GET_RECEIPTS_URL, "GET", new JSONObject());
			// Two calls show one retry after the 503, and the listener gets the retry's 200, not
			// the first status.
			assertEquals(2, calls.get());
			assertEquals(200, response.code);
			assertEquals(1000, response.body.getInt("error"));
		} finally {
			busyOnce.stop(0);
		}
	}

	@Test
	public void unknownHostSwitchesToTheFallbackHost() throws Exception {
		setMetaData("com.evraren.server.elb", server.getUrl());
		// The .invalid top-level domain never resolves, so the request must move to the fallback
		// host given as com.evraren.server.elb and land there once.
		setMetaData("com.evraren.server", "https://unknown.invalid:1");
		Response response = request(Constants.ApiURL.REGISTER_RECEIPT_URL, "POST", new JSONObject().put("receiptData", "r2"));
		assertEquals(200, response.code);
		assertEquals(1, server.getReceived(Constants.ApiURL.REGISTER_RECEIPT_URL).size());
	}

	@Test
	public void userInfoPersistsDerivesLanguageAndCountryAndClears() throws Exception {
		SelvasUserInfoClass.getInstance().setUserid("user-7");
		Field instance = SelvasUserInfoClass.class.getDeclaredField("instance");
		instance.setAccessible(true);
		// Nulling the singleton makes the next getInstance build a new one, which must read the
		// user id back from storage.
		instance.set(null, null);
		SelvasUserInfoClass userInfo = SelvasUserInfoClass.getInstance();
		assertEquals("user-7", userInfo.getUserId());

		userInfo.setExternalLanguage("zh_TW");
		assertEquals("zh-HK", userInfo.getInternalLanguage());

		TelephonyManager telephony = (TelephonyManager) game.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(telephony).setNetworkOperator("45005");
		assertEquals("KR", userInfo.getCountry());
		// Accept-Language joins the internal language and the country: zh-HK and KR give zh-HK-KR.
		assertEquals("zh-HK-KR", userInfo.getAcceptLanguage());
		// The info is cleared before the operator changes; the next getCountry then gives IL for
		// the new operator.
		userInfo.clear();
		shadowOf(telephony).setNetworkOperator("42501");
		assertEquals("IL", userInfo.getCountry());

		userInfo.clear();
		assertNull(userInfo.getUserId());
		// clear also removes the stored user_id from the evraren_shared preferences, not just the
		// field.
		assertNull(game.getSharedPreferences("evraren_shared", Context.MODE_PRIVATE).getString("user_id", null));
	}

	@Test
	public void countryFallsBackToTheSimCountryThenNone() {
		TelephonyManager telephony = (TelephonyManager) game.getSystemService(Context.TELEPHONY_SERVICE);
		// This operator code is not expected to map to a country, so getCountry falls back to the
		// SIM country, upper-cased from fr to FR.
		shadowOf(telephony).setNetworkOperator("99901");
		shadowOf(telephony).setSimCountryIso("fr");
		assertEquals("FR", SelvasUserInfoClass.getInstance().getCountry());

		SelvasUserInfoClass.getInstance().clear();
		// With an empty SIM country nothing is left to use, and the result is the literal none.
		shadowOf(telephony).setSimCountryIso("");
		assertEquals("none", SelvasUserInfoClass.getInstance().getCountry());
	}

	@Test
	public void logUploadPostsItsMultipartBody() throws Exception {
		// A second stub listens on port 443 to receive the upload.
		GameServer logs = new GameServer(443);
		try {
			BytesRequest request = new BytesRequest(new JSONObject().put("log_file", "line one\nline two"));
			request.exec();
			assertEquals(200, request.getResponseCode());

			String body = logs.getReceived(GameServer.LOG_UPLOAD_PATH).get(0).bodyText();
			String boundary = "----WebKitFormBoundaryNTzJoxU8UA8K6hCL";
			String udid = DeviceUtils.getInstance().getUdid();
			// The expected body has two form-data parts, both named logs: the first holds a file
			// name made of the UDID, an underscore, digits and .txt, and the second sends the log
			// text under that file name; a closing boundary with two trailing dashes and CRLF ends
			// the body.
			assertTrue(body, body.matches("--" + boundary + "\r\nContent-Disposition: form-data; name=\"logs\"\r\n\r\n"
					+ udid + "_\\d+\\.txt\r\n--" + boundary + "\r\nContent-Disposition: form-data; name=\"logs\";filename=\""
					+ udid + "_\\d+\\.txt\"\r\n\r\nline one\nline two\r\n--" + boundary + "--\r\n"));
		} finally {
			// Stops the extra server even when an assertion fails, so port 443 is free for later
			// tests.
			logs.stop();
		}
	}
}
