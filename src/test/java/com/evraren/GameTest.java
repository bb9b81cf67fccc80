/*
 * Gives each SDK test a freshly started game. Before every test it wipes the SDK's static state by
 * reflection, starts a GameServer, puts the server's URL into the app meta-data under
 * com.evraren.server, builds an Activity and passes it to Selvas.initialize; after the test the
 * server is stopped. Subclasses drive the SDK and then use the polling helpers, which try up to
 * 500 times with 20 ms pauses, so about ten seconds. Answer holds one listener callback behind a
 * latch. Its await keeps idling the main looper, because callbacks posted to the main thread only
 * run when that looper is idled.
 */
package com.evraren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.os.Looper;
import android.webkit.WebView;

import com.evraren.api.Constants;
import com.evraren.api.Selvas;
import com.evraren.purchase.SelvasPayment;
import com.evraren.stubs.GameServer;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A game as the SDK's tests run it: a fresh SDK, the stand-in game server named in the app's
 * meta-data, and an Activity that has called Selvas's start.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class GameTest {

	/** The SDK's process-wide singletons, dropped before each test. */
	private static final String[] SINGLETONS = { "api.Selvas", "api.Constants", "internal.SelvasWebUI",
			"internal.SelvasPickerHelper", "internal.context.InternalContext", "internal.info.SelvasUserInfoClass",
			"internal.info.SelvasAppInfoClass", "internal.util.SharedUtil", "internal.util.DeviceUtils",
			"internal.request.RequestHandler", "internal.fcm.EvraRenFCMManager", "internal.push.SelvasNotiInfoClass",
			"internal.chat.SelvasXmppConnectManager", "internal.account.AccountV2",
			"internal.statisticsLog.v2.SelvasStatisticsV2Custom", "purchase.alipay.AlipayPurchaseManager",
			"purchase.greymarket.GreyMarketManager" };

	protected GameServer server;
	protected Activity game;

	@Before
	public void startGame() throws Exception {
		// Comes first so that the SDK starts from nothing, not from static state left by an
		// earlier test in the same process.
		resetSdk();
		server = new GameServer(0);
		// Set before the Activity is built and the SDK initialized, so both already find the
		// server's URL in the meta-data.
		setMetaData("com.evraren.server", server.getUrl());
		game = Robolectric.buildActivity(Activity.class).setup().get();
		Selvas.initialize(game, "GAME0001");
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/**
	 * Edits the ApplicationInfo held by Robolectric's package manager, so later meta-data reads
	 * return the value; a missing bundle is created first, and an existing key is overwritten.
	 */
	public static void setMetaData(String key, String value) {
		ApplicationInfo info = shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName()).applicationInfo;
		if (info.metaData == null) {
			info.metaData = new Bundle();
		}
		info.metaData.putString(key, value);
	}

	/**
	 * Only static fields that are neither final nor primitive are nulled here, which is why the
	 * boolean and the payment singleton's instance fields are reset by name below.
	 */
	private static void resetSdk() throws Exception {
		for (String name : SINGLETONS) {
			for (Field field : Class.forName("com.evraren." + name).getDeclaredFields()) {
				int modifiers = field.getModifiers();
				if (Modifier.isStatic(modifiers) && !Modifier.isFinal(modifiers) && !field.getType().isPrimitive()) {
					field.setAccessible(true);
					field.set(null, null);
				}
			}
		}
		Field elb = Constants.class.getDeclaredField("sIsELBDomain");
		elb.setAccessible(true);
		elb.setBoolean(null, false);
		// These are instance fields of SelvasPayment.INSTANCE, which the static sweep never
		// reaches: the boolean gets false and the rest get null.
		for (String name : new String[] { "mIsPurchaseTestMode", "mSelvasIabHelper", "mInventory", "mPurchaseListener" }) {
			Field field = SelvasPayment.class.getDeclaredField(name);
			field.setAccessible(true);
			field.set(SelvasPayment.INSTANCE, field.getType() == boolean.class ? Boolean.FALSE : null);
		}
		// Emptying FirebaseApp's static registry keeps apps registered in an earlier test from
		// being found in the next one.
		Field apps = Class.forName("com.google.firebase.FirebaseApp").getDeclaredField("sApps");
		apps.setAccessible(true);
		((Map<?, ?>) apps.get(null)).clear();
	}

	/** The next activity of that class that was started, waiting for it. */
	protected Intent nextStarted(Class<?> activity) throws InterruptedException {
		for (int i = 0; i < 500; i++) {
			idleMain();
			// Each call consumes one recorded intent, so intents for other classes are dropped and
			// polling goes on at once, without a pause.
			Intent started = shadowOf(game).getNextStartedActivity();
			if (started == null) {
				Thread.sleep(20);
			} else if (started.getComponent() != null && started.getComponent().getClassName().equals(activity.getName())) {
				return started;
			}
		}
		throw new AssertionError("nothing started");
	}

	/** Waits until the stand-in server has received that many requests for the path. */
	protected void awaitReceived(String path, int count) throws InterruptedException {
		for (int i = 0; i < 500 && server.getReceived(path).size() < count; i++) {
			Thread.sleep(20);
		}
		// Exactly that count must be reached, so more requests than expected fail here just as too
		// few do.
		assertEquals(count, server.getReceived(path).size());
	}

	/** Calls a page's JavaScript interface as the page's script would. */
	protected static void callJavascript(WebView webView, String name, String method, Object... args) throws Exception {
		Object bridge = shadowOf(webView).getJavascriptInterface(name);
		// Every public method with that name and arity is invoked, overloads included; arguments
		// that don't match the parameter types make invoke throw.
		for (Method candidate : bridge.getClass().getMethods()) {
			if (candidate.getName().equals(method) && candidate.getParameterTypes().length == args.length) {
				candidate.setAccessible(true);
				candidate.invoke(bridge, args);
			}
		}
		idleMain();
	}

	/** Runs what the main thread has been handed. */
	protected static void idleMain() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A SelvasResponseListener that keeps its one answer. */
	public static class Answer implements Selvas.SelvasResponseListener {
		/**
		 * Counts down only once, so isAnswered turns true on the first callback; a later callback
		 * still overwrites the fields.
		 */
		private final CountDownLatch mLatch = new CountDownLatch(1);
		public volatile boolean success;
		public volatile int errorCode;
		public volatile JSONObject result;

		@Override
		public void onSuccess(int action, int errorCode, JSONObject resultDatas) {
			keep(true, errorCode, resultDatas);
		}

		@Override
		public void onError(int action, int errorCode, JSONObject resultDatas) {
			keep(false, errorCode, resultDatas);
		}

		private void keep(boolean success, int errorCode, JSONObject result) {
			this.success = success;
			this.errorCode = errorCode;
			this.result = result;
			mLatch.countDown();
		}

		public boolean isAnswered() {
			return mLatch.getCount() == 0;
		}

		/** Waits for the answer, running the main thread's work meanwhile. */
		public Answer await() throws InterruptedException {
			long end = System.currentTimeMillis() + 20000;
			// Each 20 ms wait alternates with idling the main looper, until the latch opens or
			// twenty seconds pass.
			while (!mLatch.await(20, TimeUnit.MILLISECONDS) && System.currentTimeMillis() < end) {
				idleMain();
			}
			assertTrue("no answer", isAnswered());
			return this;
		}
	}
}
