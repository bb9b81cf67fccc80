/*
 * Opens the SDK's web pages and its event popup, then plays the page's side of each exchange.
 * openPage builds the ProfilePage activity that a call started and returns the URL its WebView
 * loaded. pageReports calls the page's hubBridge script object the way the page would, and each
 * Answer then holds what the SDK passed back, either a JSON result or an error code. mWebView is
 * shared by these helpers, so openPage or showPopup must run before pageReports, failToLoad or any
 * WebViewClient call. The profile-image tests also answer the picker activity and read the uploads
 * that the GameServer stub received.
 */
package com.evraren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.evraren.api.Constants;
import com.evraren.api.Selvas;
import com.evraren.internal.ProfilePage;
import com.evraren.internal.SelvasPickerHelper;
import com.evraren.internal.SelvasPickerListener;
import com.evraren.internal.SelvasWebUI;
import com.evraren.internal.context.InternalContext;
import com.evraren.internal.event.ISelvasEventPage;
import com.evraren.internal.event.SelvasEventPopupListener;
import com.evraren.internal.event.SelvasEventPopupPage;
import com.evraren.internal.info.SelvasUserInfoClass;
import com.evraren.internal.util.SharedUtil;
import com.evraren.internal.util.Util;
import com.evraren.stubs.GameServer;

import java.io.ByteArrayInputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

public class WebPagesTest extends GameTest {

	/**
	 * Set by openPage and by showPopup, and read by pageReports and failToLoad. It always points
	 * at the page opened last.
	 */
	private WebView mWebView;

	/**
	 * Combines Answer with SelvasPickerListener, so uploadProfileImageFromPicker can be given
	 * something that a test can await.
	 */
	static class Picker extends Answer implements SelvasPickerListener {
	}

	/** Opens the ProfilePage that the call started; returns what it loaded. */
	private Uri openPage() throws InterruptedException {
		Intent started = nextStarted(ProfilePage.class);
		Activity page = Robolectric.buildActivity(ProfilePage.class, started).setup().get();
		// The page's WebView is taken as the first child of the content view, and its last loaded
		// URL is what the SDK asked for.
		mWebView = (WebView) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
		return Uri.parse(shadowOf(mWebView).getLastLoadedUrl());
	}

	private void pageReports(String functionName, String json) throws Exception {
		// Calls the page's "invoke" method on the "hubBridge" object, with the function name and
		// its JSON, the way the page script would report back.
		callJavascript(mWebView, "hubBridge", "invoke", functionName, json);
	}

	private static boolean agreePageDue(Context context) {
		// Reads the flag straight from the "evraren_shared" preferences, defaulting to false, so
		// the check does not depend on SharedUtil's own getter.
		return context.getSharedPreferences("evraren_shared", Context.MODE_PRIVATE).getBoolean("is_show_agree_page", false);
	}

	@Test
	public void agreePageReportsSuccessAndClearsTheFlagButSwallowsClosing() throws Exception {
		SharedUtil.getInstance().putIsShowAgreePage(true);
		Answer agreed = new Answer();
		SelvasWebUI.getInstance().showAgreePage(game, agreed);
		assertEquals(Constants.ApiURL.PAGE_URL + "agree", openPage().getPath());
		// An onSuccess report reaches the Answer as its result and clears the agree-page flag.
		pageReports("onSuccess", "{\"result\":\"agreed\"}");
		assertEquals("agreed", agreed.await().result.getString("result"));
		assertFalse(agreePageDue(game));

		SharedUtil.getInstance().putIsShowAgreePage(true);
		Answer closed = new Answer();
		SelvasWebUI.getInstance().showAgreePage(game, closed);
		openPage();
		Activity page = (Activity) mWebView.getContext();
		// Going back finishes the page, but nothing answers the listener and the flag stays set.
		page.onBackPressed();
		assertTrue(page.isFinishing());
		assertFalse(closed.isAnswered());
		assertTrue(agreePageDue(game));
	}

	@Test
	public void articlePagesLoadTheirParametersAndReport() throws Exception {
		Answer answer = new Answer();
		Selvas.getInstance().showArticleContentPage(3, 17, answer);
		Uri page = openPage();
		assertEquals(Constants.ApiURL.PAGE_URL + "article_content_view", page.getPath());
		// The category 3 and article 17 given above reappear as the category_id and article_id
		// query parameters.
		assertEquals("3", page.getQueryParameter("category_id"));
		assertEquals("17", page.getQueryParameter("article_id"));
		pageReports("onError", "{\"error\":905}");
		// An onError report's error number, 905 here, becomes the Answer's errorCode.
		assertEquals(905, answer.await().errorCode);

		SelvasWebUI.getInstance().showArticlePage(2, new Answer());
		page = openPage();
		assertEquals(Constants.ApiURL.PAGE_URL + "article_list", page.getPath());
		assertEquals("2", page.getQueryParameter("tabIndex"));

		SelvasUserInfoClass.getInstance().setAccessToken("token-9");
		SelvasWebUI.getInstance().showClanArticlePage("clan7", new Answer());
		page = openPage();
		// A clan article list is loaded with articleType 1, the clan id and the stored access
		// token.
		assertEquals("1", page.getQueryParameter("articleType"));
		assertEquals("clan7", page.getQueryParameter("clanID"));
		assertEquals("token-9", page.getQueryParameter("access_token"));

		// With no application context, each of the three article calls answers 904 at once and
		// opens no page.
		InternalContext.getInstance().setApplicationContext(null);
		Answer noContext = new Answer();
		SelvasWebUI.getInstance().showArticleContentPage(1, 1, noContext);
		assertEquals(904, noContext.await().errorCode);
		Answer listNoContext = new Answer();
		SelvasWebUI.getInstance().showArticlePage(5, listNoContext);
		assertEquals(904, listNoContext.await().errorCode);
		Answer clanNoContext = new Answer();
		SelvasWebUI.getInstance().showClanArticlePage("guild-7", clanNoContext);
		assertEquals(904, clanNoContext.await().errorCode);
	}

	@Test
	public void webUrlPageLoadsTheUrlAndRejectsNull() throws Exception {
		Selvas.getInstance().showWebURLPage(game, "https://localhost/news?id=4", new Answer());
		// The URL is loaded as given, query included.
		assertEquals("https://localhost/news?id=4", openPage().toString());

		Answer answer = new Answer();
		Selvas.getInstance().showWebURLPage(game, null, answer);
		// A null URL is answered before the call returns, so no await is needed, with 902.
		assertTrue(answer.isAnswered());
		assertEquals(902, answer.errorCode);
	}

	@Test
	public void loginGuideAndAccountSettingReturnTheNewAndOldUser() throws Exception {
		SelvasUserInfoClass userInfo = SelvasUserInfoClass.getInstance();
		userInfo.setUserid("old-user");
		Answer guide = new Answer();
		SelvasWebUI.getInstance().showLoginGuide(guide);
		assertEquals(Constants.ApiURL.PAGE_URL + "login_guide", openPage().getPath());
		// The page reports user_id and access_token. The SDK stores the token and answers
		// newUserId from the page together with oldUserId, which is the user id stored before the
		// call.
		pageReports("onSuccess", "{\"result\":{\"user_id\":\"new-user\",\"access_token\":\"token-2\"}}");
		JSONObject result = guide.await().result.getJSONObject("result");
		assertEquals("new-user", result.getString("newUserId"));
		assertEquals("old-user", result.getString("oldUserId"));
		assertEquals("token-2", userInfo.getAccessToken());

		Answer account = new Answer();
		SelvasWebUI.getInstance().showAccountSetting(account);
		assertEquals(Constants.ApiURL.PAGE_URL + "login_set_account", openPage().getPath());
		pageReports("onSuccess", "{\"result\":{\"user_id\":\"third-user\"}}");
		result = account.await().result.getJSONObject("result");
		assertEquals("third-user", result.getString("newUserId"));
		// oldUserId is now "new-user", so the login guide also replaced the stored user id.
		assertEquals("new-user", result.getString("oldUserId"));
	}

	@Test
	public void profilePageShowsAndReports() throws Exception {
		Answer answer = new Answer();
		SelvasWebUI.getInstance().showProfilePage(answer);
		assertEquals(Constants.ApiURL.PAGE_URL + "profile", openPage().getPath());
		pageReports("onSuccess", "{\"result\":{\"nick\":\"pat\"}}");
		assertEquals("pat", answer.await().result.getJSONObject("result").getString("nick"));
	}

	@Test
	public void profileImageUploadsOnceAtATimeAndRecoversFromAFailedLookup() throws Exception {
		server.addUser("token-1", "user-1");
		SelvasUserInfoClass.getInstance().setAccessToken("token-1");
		Picker picker = new Picker();
		SelvasWebUI.getInstance().uploadProfileImageFromPicker(picker);
		Intent started = nextStarted(SelvasPickerHelper.class);
		Picker second = new Picker();
		// A second upload starts while the first is still open. It is never answered, and only one
		// user lookup reaches the server.
		SelvasWebUI.getInstance().uploadProfileImageFromPicker(second);

		Activity helper = Robolectric.buildActivity(SelvasPickerHelper.class, started).setup().get();
		// The first picker is given an empty image URL, because no profile image is known yet.
		assertEquals("", started.getStringExtra("image_url_param"));
		ShadowActivity.IntentForResult pick = shadowOf(helper).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
		Uri image = Uri.parse("content://media/images/1");
		shadowOf(game.getContentResolver()).registerInputStream(image, new ByteArrayInputStream("PNGDATA".getBytes()));
		shadowOf(helper).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(image));

		String url = picker.await().result.getJSONObject("result").getString("profile_image");
		assertTrue(url.startsWith(server.getUrl()));
		String body = server.getReceived(Constants.ApiURL.PROFILE_IMAGE_URL).get(0).bodyText();
		// The upload is multipart: one part carries the access token and one carries the picked
		// file's bytes.
		assertTrue(body.contains("name=\"access_token\"\r\n\r\ntoken-1\r\n"));
		assertTrue(body.contains("\r\n\r\nPNGDATA\r\n"));
		assertFalse(second.isAnswered());
		assertEquals(1, server.getReceived(Constants.ApiURL.LOCAL_USER_URL).size());

		SelvasUserInfoClass.getInstance().setAccessToken("unknown");
		Picker failed = new Picker();
		SelvasWebUI.getInstance().uploadProfileImageFromPicker(failed);
		// A token that the server does not know fails the lookup with 401.
		assertEquals(401, failed.await().errorCode);
		SelvasUserInfoClass.getInstance().setAccessToken("token-1");
		SelvasWebUI.getInstance().uploadProfileImageFromPicker(new Picker());
		// After the failure, a new upload still starts the picker, this time with the image URL
		// uploaded earlier.
		assertEquals(url, nextStarted(SelvasPickerHelper.class).getStringExtra("image_url_param"));
	}

	@Test
	public void cancelledPickReportsAndFreesThePicker() throws Exception {
		server.addUser("token-1", "user-1");
		SelvasUserInfoClass.getInstance().setAccessToken("token-1");
		Picker picker = new Picker();
		SelvasWebUI.getInstance().uploadProfileImageFromPicker(picker);
		Activity helper = Robolectric.buildActivity(SelvasPickerHelper.class, nextStarted(SelvasPickerHelper.class)).setup().get();
		shadowOf(helper).receiveResult(shadowOf(helper).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
		// A cancelled pick answers 906, and the next upload may open the picker again.
		assertEquals(906, picker.await().errorCode);
		SelvasWebUI.getInstance().uploadProfileImageFromPicker(new Picker());
		nextStarted(SelvasPickerHelper.class);
	}

	/**
	 * Records each callback as a string, keeping banner id and success or checked state, and keeps
	 * the page from the last onLoad so a test can call setVisibility. onFinish's third argument is
	 * not recorded.
	 */
	static class Popup implements SelvasEventPopupListener {
		final List<String> heard = new ArrayList<String>();
		ISelvasEventPage page;

		@Override
		public void onLoad(ISelvasEventPage page, int bannerId, boolean success) {
			this.page = page;
			heard.add("load " + bannerId + " " + success);
		}

		@Override
		public void onFinish(int bannerId, boolean isChecked, boolean b) {
			heard.add("finish " + bannerId + " " + isChecked);
		}
	}

	private Dialog showPopup(Popup popup) {
		// Opens the popup for banner 42 and finds its WebView by resource name through
		// Util.getResId.
		new SelvasEventPopupPage(game, "https://localhost/event/42", 42, false, true, popup).show();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		mWebView = (WebView) dialog.findViewById(Util.getResId(game, "evraren_event_popup_webview", "id"));
		return dialog;
	}

	/** The page's failure to load url, as the WebView reports it. */
	private void failToLoad(final String url, final boolean isMainFrame) {
		// A proxy WebResourceRequest: getUrl gives url, and every other method gives isMainFrame,
		// which is what isForMainFrame needs.
		WebResourceRequest request = (WebResourceRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { WebResourceRequest.class }, new InvocationHandler() {
					@Override
					public Object invoke(Object proxy, Method method, Object[] args) {
						return method.getName().equals("getUrl") ? Uri.parse(url) : isMainFrame;
					}
				});
		shadowOf(mWebView).getWebViewClient().onReceivedError(mWebView, request, new WebResourceError() {
			@Override
			public int getErrorCode() {
				return WebViewClient.ERROR_HOST_LOOKUP;
			}

			@Override
			public CharSequence getDescription() {
				return "net::ERR_NAME_NOT_RESOLVED";
			}
		});
	}

	@Test
	public void eventPopupLoadsReportsAndCloses() throws Exception {
		Popup failed = new Popup();
		showPopup(failed);
		failToLoad("https://localhost/event/42", true);
		// A failure in the main frame reports load 42 false.
		assertEquals("load 42 false", failed.heard.get(0));

		Popup popup = new Popup();
		Dialog dialog = showPopup(popup);
		assertEquals("https://localhost/event/42", shadowOf(mWebView).getLastLoadedUrl());
		// A failure in a sub-resource is not treated as a failed load, so the onPageFinished that
		// follows reports load 42 true.
		failToLoad("https://localhost/event/banner.png", false);
		shadowOf(mWebView).getWebViewClient().onPageFinished(mWebView, "https://localhost/event/42");
		// a link within the event's site opens in the popup, any other in the browser
		shadowOf(mWebView).getWebViewClient().shouldOverrideUrlLoading(mWebView, "https://localhost/event/43");
		assertEquals("https://localhost/event/43", shadowOf(mWebView).getLastLoadedUrl());
		shadowOf(mWebView).getWebViewClient().shouldOverrideUrlLoading(mWebView, "https://outside.example/news");
		// The outside link leaves the WebView on event/43 and is sent to the game as an
		// ACTION_VIEW intent instead.
		assertEquals("https://localhost/event/43", shadowOf(mWebView).getLastLoadedUrl());
		Intent outside = shadowOf(game).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, outside.getAction());
		assertEquals("https://outside.example/news", outside.getDataString());
		popup.page.setVisibility(true, 0);
		// setVisibility takes effect only after the main looper runs.
		idleMain();
		assertEquals(View.VISIBLE, dialog.findViewById(Util.getResId(game, "evraren_event_popup_total", "id")).getVisibility());
		// The close button dismisses the popup and reports finish 42 false.
		dialog.findViewById(Util.getResId(game, "evraren_event_popup_close_btn", "id")).performClick();
		assertFalse(dialog.isShowing());

		dialog = showPopup(popup);
		// The checkbox area reports finish 42 true. The popups opened here add no load entries,
		// since no page finish is fed to them.
		dialog.findViewById(Util.getResId(game, "evraren_event_popup_checkbox_touch_layout", "id")).performClick();
		dialog = showPopup(popup);
		WebView popupView = mWebView;
		// The popup's "banner" object opens the article page for the article id, 5, or opens the
		// given URL.
		callJavascript(popupView, "banner", "getArticle", 5);
		Uri page = openPage();
		assertEquals(Constants.ApiURL.PAGE_URL + "article_content_view", page.getPath());
		assertEquals("5", page.getQueryParameter("article_id"));
		callJavascript(popupView, "banner", "getUrl", "https://localhost/promo");
		assertEquals("https://localhost/promo", openPage().toString());
		dialog.onBackPressed();
		// Going back reports the last finish 42 false, which completes the expected order of
		// callbacks.
		assertEquals("[load 42 true, finish 42 false, finish 42 true, finish 42 false]", popup.heard.toString());
	}
}
