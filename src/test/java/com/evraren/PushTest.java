/*
 * Covers push handling: FCM token registration and refresh against the GameServer, notifications
 * built by SelvasNotification and read back from Robolectric's shadow NotificationManager, the
 * SelvasPushActivity popup, and the screen-on wake lock. Before each test a launcher activity with
 * a MAIN/LAUNCHER filter is registered, and the tests expect notification content intents and the
 * popup's OK button to name it. Payloads are flat JSON built from key/value pairs, and each
 * notification is looked up by its push_category, which serves as its notification id. popup shows
 * a push, then searches the started activities for SelvasPushActivity and builds it.
 */
package com.evraren;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.os.PowerManager;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.evraren.api.Constants;
import com.evraren.internal.fcm.EvraRenFCMManager;
import com.evraren.internal.context.InternalContext;
import com.evraren.internal.fcm.EvraRenFII;
import com.evraren.internal.info.SelvasAppInfoClass;
import com.evraren.internal.info.SelvasUserInfoClass;
import com.evraren.internal.push.SelvasNotiInfoClass;
import com.evraren.internal.push.SelvasNotification;
import com.evraren.internal.push.SelvasPushActivity;
import com.evraren.internal.util.Util;
import com.evraren.stubs.GameServer;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPowerManager;

public class PushTest extends GameTest {

	/**
	 * The package manager learns of this class only through the component and intent filter added
	 * in gameHasALauncher.
	 */
	private static final String LAUNCHER = "com.evraren.test.GameLauncher";
	private NotificationManager mNotifications;

	@Before
	public void gameHasALauncher() {
		ComponentName launcher = new ComponentName(game.getPackageName(), LAUNCHER);
		shadowOf(game.getPackageManager()).addActivityIfNotPresent(launcher);
		IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
		filter.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(game.getPackageManager()).addIntentFilterForActivity(launcher, filter);
		mNotifications = (NotificationManager) game.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	/**
	 * Arguments alternate key and value, so payload("alert", "hi", "push_category", 7) gives
	 * {"alert":"hi","push_category":7}; an odd count throws on the missing value, and a non-String
	 * key throws on the cast.
	 */
	private static JSONObject payload(Object... keysAndValues) throws Exception {
		JSONObject payload = new JSONObject();
		for (int i = 0; i < keysAndValues.length; i += 2) {
			payload.put((String) keysAndValues[i], keysAndValues[i + 1]);
		}
		return payload;
	}

	/**
	 * Requires exactly that many push-id registrations, then pauses 300 ms more before the caller
	 * reads the SDK's state.
	 */
	private void waitFor(int requests) throws InterruptedException {
		awaitReceived(Constants.ApiURL.REGISTER_PUSH_ID, requests);
		Thread.sleep(300);
	}

	@Test
	public void tokenIsRegisteredStoredRefreshedAndDeleted() throws Exception {
		// The FCM ids are put in the meta-data and a user id is set before registering, and the
		// request's query must then carry that user id.
		setMetaData("com.evraren.fcm.senderId", "1234");
		setMetaData("com.evraren.fcm.appId", "1:1234:android:ab");
		SelvasUserInfoClass.getInstance().setUserid("user-1");
		EvraRenFCMManager.getInstance().registerFCMToken(game);
		waitFor(1);

		String token = SelvasUserInfoClass.getInstance().getFCMToken();
		GameServer.Received registered = server.getReceived(Constants.ApiURL.REGISTER_PUSH_ID).get(0);
		// The registration sends the token the SDK stored, the client id given in startGame and
		// the user id, plus a udid and a language.
		assertEquals(token, registered.query.get("push_id"));
		assertEquals("GAME0001", registered.query.get("client_id"));
		assertEquals("user-1", registered.query.get("user_id"));
		assertNotNull(registered.query.get("udid"));
		assertNotNull(registered.query.get("language"));

		// Registering started the instance-id service with the refresh action; running EvraRenFII
		// on that intent registers the same token a second time.
		Intent refresh = shadowOf(game.getApplication()).getNextStartedService();
		assertEquals(FirebaseInstanceIdService.ACTION_INSTANCE_ID_EVENT, refresh.getAction());
		Robolectric.buildService(EvraRenFII.class, refresh).create().startCommand(0, 1);
		waitFor(2);
		assertEquals(token, server.getReceived(Constants.ApiURL.REGISTER_PUSH_ID).get(1).query.get("push_id"));

		// After the user info is cleared, Firebase hands out a token that differs from the
		// registered one.
		SelvasUserInfoClass.getInstance().clear();
		assertNotEquals(token, FirebaseInstanceId.getInstance().getToken());
	}

	@Test
	public void refusedTokenIsNotStored() throws Exception {
		// A refresh on its own sends one registration, and afterwards no token is expected to be
		// stored.
		Robolectric.buildService(EvraRenFII.class).create().get().onTokenRefresh();
		waitFor(1);
		assertNull(SelvasUserInfoClass.getInstance().getFCMToken());
	}

	@Test
	public void remoteNotificationIsPostedAndCounted() throws Exception {
		JSONObject push = payload("alert", "line one", "msg2", "line two", "android_title", "Game", "push_category", 7,
				"android_ticker", "ticker", "pushId", 55, "vibrate", true, "sound", true, "led", true);
		// push_category 7 becomes the notification id, so the checks below read notification 7.
		new SelvasNotification(game, push).show(false);
		Notification notification = shadowOf(mNotifications).getNotification(7);
		assertEquals("Game", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		// alert and msg2 become the two lines of the expanded text.
		assertArrayEquals(new CharSequence[] { "line one", "line two" }, notification.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES));
		assertEquals("ticker", notification.tickerText.toString());
		Intent launch = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(LAUNCHER, launch.getComponent().getClassName());
		// pushId was put as the number 55 but reaches the launch intent as the string "55".
		assertEquals("55", launch.getStringExtra("pushId"));
		assertEquals("line two", launch.getStringExtra("msg2"));
		// vibrate, sound and led all true give the vibrate and sound defaults, the lights flag and
		// the configured LED colour.
		assertEquals(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_SOUND, notification.defaults);
		assertEquals(Notification.FLAG_SHOW_LIGHTS, notification.flags & Notification.FLAG_SHOW_LIGHTS);
		assertEquals(SelvasNotiInfoClass.getInstance().getPushLedConf().ledARGB, notification.ledARGB);

		// With vibration switched off, two more pushes of category 7 update the same notification:
		// its number goes 1, 2, 3, and its defaults keep only sound.
		SelvasNotiInfoClass.getInstance().setPushVibrate(false);
		new SelvasNotification(game, push).show(false);
		new SelvasNotification(game, push).show(false);
		notification = shadowOf(mNotifications).getNotification(7);
		assertEquals(3, notification.number);
		assertEquals(Notification.DEFAULT_SOUND, notification.defaults);

		// A push without push_category is posted under another id, so two notifications are active
		// and the new one is numbered 1.
		new SelvasNotification(game, payload("alert", "no category")).show(false);
		StatusBarNotification[] active = shadowOf(mNotifications).getActiveNotifications();
		assertEquals(2, active.length);
		for (StatusBarNotification posted : active) {
			assertEquals(posted.getId() == 7 ? 3 : 1, posted.getNotification().number);
		}
	}

	@Test
	public void pushBeforeTheStartIsPosted() throws Exception {
		// The context and client id are cleared, as they are before the SDK starts, yet the
		// notification is still posted under category 4.
		InternalContext.getInstance().setApplicationContext(null);
		SelvasAppInfoClass.getInstance().setGameClientId(null);
		new SelvasNotification(game, payload("alert", "while closed", "push_category", 4)).show(false);
		assertNotNull(shadowOf(mNotifications).getNotification(4));
	}

	/**
	 * notiType picks the custom layout, and every call uses category 3, so the count text grows
	 * with each call in a test; RemoteViews.apply inflates the view into a FrameLayout so its ids
	 * can be looked up.
	 */
	private View customView(int notiType, JSONObject push) throws Exception {
		push.put("notiType", notiType).put("android_title", "Game").put("push_category", 3);
		new SelvasNotification(game, push).show(false);
		Notification notification = shadowOf(mNotifications).getNotification(3);
		return notification.contentView.apply(game, new FrameLayout(game));
	}

	/**
	 * Ids are found by resource name through Util.getResId.
	 */
	private String text(View view, String id) {
		return ((TextView) view.findViewById(Util.getResId(game, id, "id"))).getText().toString();
	}

	@Test
	public void customViewsSetTheirLayoutsTexts() throws Exception {
		View oneLine = customView(3, payload("alert", "hello"));
		assertEquals("Game", text(oneLine, "se_noti_title"));
		assertEquals("hello", text(oneLine, "se_noti_content"));
		assertEquals("1", text(oneLine, "se_noti_count"));
		assertFalse(text(oneLine, "se_noti_time").isEmpty());

		View twoLines = customView(0, payload("alert", "first", "msg2", "second"));
		assertEquals("first", text(twoLines, "se_noti_content_multi_1"));
		assertEquals("second", text(twoLines, "se_noti_content_multi_2"));
		// This is the second category-3 push in the test, so the count reads 2.
		assertEquals("2", text(twoLines, "se_noti_count"));
	}

	/**
	 * Writes three bytes into the files directory; the tests depend only on the file's name and
	 * whether it exists.
	 */
	private File filesImage(String name) throws Exception {
		File file = new File(game.getFilesDir(), name);
		FileOutputStream out = new FileOutputStream(file);
		out.write(new byte[] { 1, 2, 3 });
		out.close();
		return file;
	}

	/** Shows the push and opens the popup that it started, or returns null. */
	private ActivityController<SelvasPushActivity> popup(JSONObject push, boolean isLocal) throws Exception {
		// Every popup push carries the popup flag, a title, the text "come back" and category 1.
		push.put("push_popup_yn", true).put("android_title", "Game").put("alert", "come back").put("push_category", 1);
		new SelvasNotification(game, push).show(isLocal);
		Intent started;
		// Drains started activities until SelvasPushActivity turns up; intents for other classes
		// are discarded, and an empty queue leaves started null.
		while ((started = shadowOf(game).getNextStartedActivity()) != null
				&& !started.getComponent().getClassName().equals(SelvasPushActivity.class.getName())) {
		}
		return started == null ? null : Robolectric.buildActivity(SelvasPushActivity.class, started).setup();
	}

	@Test
	public void popupShowsTheTextOrTheImageAndLaunchesTheGame() throws Exception {
		File title = filesImage("title.png");
		ActivityController<SelvasPushActivity> controller = popup(payload("push_popuptitle_image_url", "title.png", "pushId", 55), false);
		SelvasPushActivity activity = controller.get();
		// With a title image file named, the popup still shows the title and the alert as text.
		assertEquals("Game", text(activity.getWindow().getDecorView(), "push_center_title"));
		assertEquals("come back", text(activity.getWindow().getDecorView(), "push_center_text_contents"));
		activity.findViewById(Util.getResId(game, "push_footer_ok", "id")).performClick();
		Intent launch = shadowOf(activity).getNextStartedActivity();
		// OK opens the launcher with the pushId and finishes the popup, and destroying the popup
		// deletes the title image file.
		assertEquals(LAUNCHER, launch.getComponent().getClassName());
		assertEquals("55", launch.getStringExtra("pushId"));
		assertTrue(activity.isFinishing());
		controller.destroy();
		assertFalse(title.exists());

		File content = filesImage("content.png");
		filesImage("title.png");
		// With isRunningApp set, OK starts nothing, and the content image survives both recreation
		// and the finish.
		controller = popup(payload("push_popuptitle_image_url", "title.png", "push_image_url", "content.png", "isRunningApp", true), false);
		controller.recreate();
		assertTrue(content.exists());
		activity = controller.get();
		assertNotNull(activity.findViewById(Util.getResId(game, "push_center_image_contents", "id")));
		activity.findViewById(Util.getResId(game, "push_footer_ok", "id")).performClick();
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertTrue(activity.isFinishing());
		assertTrue(content.exists());

		// A local push names the drawables push_title and app_icon instead of files, and the close
		// button finishes the popup.
		activity = popup(payload("push_popuptitle_image_url", "push_title", "push_image_url", "app_icon"), true).get();
		assertNotNull(activity.findViewById(Util.getResId(game, "push_center_image_contents", "id")));
		activity.findViewById(Util.getResId(game, "push_header_close", "id")).performClick();
		assertTrue(activity.isFinishing());

		activity = popup(payload("push_popuptitle_image_url", "push_title", "isHomeScreen", true), true).get();
		// isHomeScreen makes the popup finish on its own: it is still open after 1700 ms of looper
		// time but finished by 1800 ms.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1700));
		assertFalse(activity.isFinishing());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertTrue(activity.isFinishing());

		// When the drawable name doesn't resolve, no popup activity is started at all.
		assertNull(popup(payload("push_popuptitle_image_url", "no_such_drawable"), true));
	}

	@Test
	public void screenOnTakesABrightWakeLockWhenTheUserAllows() throws Exception {
		SelvasNotiInfoClass.getInstance().setPushScreenOn(false);
		new SelvasNotification(game, payload("alert", "wake", "screen_on", true)).show(false);
		// screen_on in the payload takes no wake lock while the user setting is off.
		assertNull(ShadowPowerManager.getLatestWakeLock());

		SelvasNotiInfoClass.getInstance().setPushScreenOn(true);
		new SelvasNotification(game, payload("alert", "wake", "screen_on", true)).show(false);
		PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
		assertTrue(lock.isHeld());
		// Once the setting is on, the same push takes a lock that is held and tagged with the
		// package name.
		assertEquals(game.getPackageName(), shadowOf(lock).getTag());
	}
}
