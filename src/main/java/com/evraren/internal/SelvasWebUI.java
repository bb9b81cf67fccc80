/*
 * Opens the SDK's screens (agreement, article list and content, clan articles, web URL, login
 * guide, account setting, profile) by starting ProfilePage, and passes each screen's result back
 * to the caller. Each show method first stores a page key and a wrapper around the caller's
 * listener in this singleton. It then starts the activity with FLAG_ACTIVITY_NEW_TASK, so the
 * state is in place before the screen opens, and exposes it through package-private getters. Only
 * one page key and one listener are held, so a later show call replaces the earlier one's.
 * uploadProfileImageFromPicker instead looks up the local user and starts SelvasPickerHelper with
 * the current profile image URL.
 */
package com.evraren.internal;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.evraren.api.Selvas;
import com.evraren.api.SelvasString;
import com.evraren.internal.account.AccountV2;
import com.evraren.internal.context.InternalContext;
import com.evraren.internal.info.SelvasUserInfoClass;
import com.evraren.internal.util.SelvasLog;
import com.evraren.internal.util.SharedUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class SelvasWebUI {

	/**
	 * Created on the first getInstance call; every later call returns that same object, so page
	 * and listener state is shared by all callers.
	 */
	private static SelvasWebUI sInstance = null;
	/**
	 * Sent as "articleType" for general article screens; showClanArticlePage sends 1 instead.
	 */
	private final int GENERAL_ARTICLE = 0;
	private String TAG = SelvasWebUI.class.getSimpleName();
	/**
	 * Key of the most recently requested screen, null until the first show call: "agree",
	 * "article_content_view", "article_list", "web_url_page", "login_guide", "login_set_account"
	 * or "profile".
	 */
	private String mPage = null;
	/**
	 * Wrapper around the latest caller's listener; each show call overwrites it, so results of an
	 * earlier screen go to whoever called last.
	 */
	private Selvas.SelvasResponseListener mSelvasResponseListener = null;

	private SelvasWebUI() {
	}

	public static SelvasWebUI getInstance() {
		if (sInstance == null) {
			sInstance = new SelvasWebUI();
		}
		return sInstance;
	}

	/**
	 * Package-private so classes in this package can read which screen to build.
	 */
	String getPage() {
		return mPage;
	}

	private void setPage(String page) {
		this.mPage = page;
	}

	Selvas.SelvasResponseListener getSelvasResponseListener() {
		return mSelvasResponseListener;
	}

	private void setSelvasResponseListener(Selvas.SelvasResponseListener listener) {
		this.mSelvasResponseListener = listener;
	}

	/**
	 * Starts from the given activity rather than the application context. The wrapper calls
	 * listener without a null check, so the caller must pass a non-null listener.
	 */
	public void showAgreePage(Activity activity,
			final Selvas.SelvasResponseListener listener) {
		SelvasLog.i(TAG, "[showAgreePage]");

		setPage("agree");
		setSelvasResponseListener(new Selvas.SelvasResponseListener() {
			@Override
			public void onSuccess(int action, int errorCode, JSONObject resultDatas) {
				// Stores false in shared storage before forwarding the success, so the value is
				// saved even if the caller's callback throws.
				SharedUtil.getInstance().putIsShowAgreePage(false);
				listener.onSuccess(action, errorCode, resultDatas);
			}

			@Override
			public void onError(int action, int errorCode, JSONObject resultDatas) {
				// error 906 is swallowed here and not passed on
				if (errorCode == 906)
					return;

				listener.onError(action, errorCode, resultDatas);
			}
		});

		// The caller passes no extras here; the screen is chosen only by the stored "agree" page
		// key.
		Intent intent = new Intent(activity, ProfilePage.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		activity.startActivity(intent);
	}

	/**
	 * For category 3 and content 17 the start parameter becomes
	 * {"articleType":0,"category_id":3,"article_id":17,"native_call":true}.
	 */
	public void showArticleContentPage(int articleCategory, int articleContent,
			final Selvas.SelvasResponseListener articleListener) {
		SelvasLog.i(TAG, "[showArticleContentPage] articleCategory:" + articleCategory + ", articleContent:" + articleContent);

		setPage("article_content_view");
		// Forwards both callbacks only when articleListener is non-null; with a null listener,
		// results from the screen are dropped.
		setSelvasResponseListener(new Selvas.SelvasResponseListener() {
			@Override
			public void onSuccess(int action, int errorCode, JSONObject resultDatas) {
				if (articleListener != null) {
					articleListener.onSuccess(action, errorCode, resultDatas);
					return;
				}
			}

			@Override
			public void onError(int action, int errorCode, JSONObject resultDatas) {
				if (articleListener != null) {
					articleListener.onError(action, errorCode, resultDatas);
					return;
				}
			}
		});

		// Checked after the page and listener are stored, so on a null context they stay set while
		// error 904 goes to the raw articleListener through showPageReturnError.
		Context context = InternalContext.getInstance().getApplicationContext();
		if (context == null) {
			SelvasLog.e(TAG, "application Context is null. Can not start Profile Activity.");
			showPageReturnError(articleListener);
			return;
		}

		Intent intent = new Intent(context, ProfilePage.class);
		JSONObject jParams = new JSONObject();
		// put declares JSONException; if one is caught, the intent still carries whatever keys
		// were added before it.
		try {
			jParams.put("articleType", GENERAL_ARTICLE);
			jParams.put("category_id", articleCategory);
			jParams.put("article_id", articleContent);
			jParams.put("native_call", true);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Parameters travel as one JSON string extra; the two boolean extras mark this as an
		// article screen opened in plugin mode.
		intent.putExtra("extra_start_param", jParams.toString());
		intent.putExtra("extra_is_article_page", true);
		intent.putExtra("extra_is_plugin_page", true);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	/**
	 * The current time is stored before any check, so it is recorded even when the context turns
	 * out to be null. Category 2 yields {"articleType":0,"tabIndex":2}.
	 */
	public void showArticlePage(int articleCategory,
			final Selvas.SelvasResponseListener articleListener) {
		SelvasLog.i(TAG, "[showArticlePage] articleCategory:" + articleCategory);
		SharedUtil.getInstance().putShowArticleTime(System.currentTimeMillis());

		setPage("article_list");
		setSelvasResponseListener(new Selvas.SelvasResponseListener() {
			@Override
			public void onSuccess(int action, int errorCode, JSONObject resultDatas) {
				if (articleListener != null) {
					articleListener.onSuccess(action, errorCode, resultDatas);
					return;
				}
			}

			@Override
			public void onError(int action, int errorCode, JSONObject resultDatas) {
				if (articleListener != null) {
					articleListener.onError(action, errorCode, resultDatas);
					return;
				}
			}
		});

		Context context = InternalContext.getInstance().getApplicationContext();
		if (context == null) {
			SelvasLog.e(TAG, "application Context is null. Can not start Profile Activity.");
			showPageReturnError(articleListener);
			return;
		}

		Intent intent = new Intent(context, ProfilePage.class);
		JSONObject jParams = new JSONObject();
		try {
			jParams.put("articleType", GENERAL_ARTICLE);
			jParams.put("tabIndex", articleCategory);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		intent.putExtra("extra_start_param", jParams.toString());
		intent.putExtra("extra_is_article_page", true);
		intent.putExtra("extra_is_plugin_page", true);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}
	
	/**
	 * Uses the same "article_list" page key as showArticlePage; the two are told apart only by
	 * articleType 1 and the clanID parameter.
	 */
	public void showClanArticlePage(String clanId,
			final Selvas.SelvasResponseListener articleListener) {
		SelvasLog.i(TAG, "[showClanArticlePage] clanId : " + clanId);
		SharedUtil.getInstance().putShowClanArticleTime(System.currentTimeMillis());

		setPage("article_list");
		setSelvasResponseListener(new Selvas.SelvasResponseListener() {
			@Override
			public void onSuccess(int action, int errorCode, JSONObject resultDatas) {
				if (articleListener != null) {
					articleListener.onSuccess(action, errorCode, resultDatas);
					return;
				}
			}

			@Override
			public void onError(int action, int errorCode, JSONObject resultDatas) {
				if (articleListener != null) {
					articleListener.onError(action, errorCode, resultDatas);
					return;
				}
			}
		});

		Context context = InternalContext.getInstance().getApplicationContext();
		if (context == null) {
			SelvasLog.e(TAG, "application Context is null. Can not start Profile Activity.");
			showPageReturnError(articleListener);
			return;
		}

		Intent intent = new Intent(context, ProfilePage.class);
		JSONObject jParams = new JSONObject();
		try {
			jParams.put("articleType", 1);
			// With org.json, putting a null value removes the key, so a null clanId yields
			// {"articleType":1} with no clanID.
			jParams.put("clanID", clanId);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		intent.putExtra("extra_start_param", jParams.toString());
		intent.putExtra("extra_is_article_page", true);
		intent.putExtra("extra_is_plugin_page", true);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	/**
	 * Opens the URL in the same ProfilePage activity, marked as a plugin page but not as an
	 * article page.
	 */
	public void showWebURLPage(String url,
			final Selvas.SelvasResponseListener webURLListener) {

		// A null url returns before the page or listener are touched, reporting action 200, code
		// 902 and string 9. This path calls webURLListener directly, so it must be non-null here.
		if (url == null) {
			JSONObject eData = new JSONObject();
			try {
				eData.put("result", SelvasString.getString(9));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			webURLListener.onError(200, 902, eData);
			return;
		}

		SelvasLog.i(TAG, "[showWebURLPage] url:" + url);

		setPage("web_url_page");
		setSelvasResponseListener(new Selvas.SelvasResponseListener() {
			@Override
			public void onSuccess(int action, int errorCode, JSONObject resultDatas) {
				if (webURLListener != null) {
					webURLListener.onSuccess(action, errorCode, resultDatas);
					return;
				}
			}

			@Override
			public void onError(int action, int errorCode, JSONObject resultDatas) {
				if (webURLListener != null) {
					webURLListener.onError(action, errorCode, resultDatas);
					return;
				}
			}
		});

		Context context = InternalContext.getInstance().getApplicationContext();
		if (context == null) {
			SelvasLog.e(TAG, "application Context is null. Can not start weburl Activity.");
			showPageReturnError(webURLListener);
			return;
		}

		Intent intent = new Intent(context, ProfilePage.class);
		JSONObject jParams = new JSONObject();
		try {
			// The start parameter is just {"url": url}.
			jParams.put("url", url);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		intent.putExtra("extra_start_param", jParams.toString());
		intent.putExtra("extra_is_plugin_page", true);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	/**
	 * On success the page's own result data is replaced by the user id from before and after the
	 * screen. If the id goes from "a" to "b", the caller gets
	 * {"result":{"newUserId":"b","oldUserId":"a"}}.
	 */
	public void showLoginGuide(final Selvas.SelvasResponseListener loginGuideListener) {
		SelvasLog.i(TAG, "[showLoginGuide]");

		setPage("login_guide");

		// Read before the activity starts, so it holds the id in force before any login made on
		// the screen.
		final String oldUserId = SelvasUserInfoClass.getInstance().getUserId();
		setSelvasResponseListener(new Selvas.SelvasResponseListener() {
			@Override
			public void onSuccess(int action, int errorCode, JSONObject resultDatas) {
				if (loginGuideListener != null) {
					JSONObject oResultData = new JSONObject();
					JSONObject oResult = new JSONObject();
					try {
						// Read again when the result arrives, giving the id in force after the
						// screen closes.
						oResult.put("newUserId", SelvasUserInfoClass.getInstance().getUserId());
						oResult.put("oldUserId", oldUserId);
						oResultData.put("result", oResult);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					loginGuideListener.onSuccess(action, errorCode, oResultData);
				}
			}

			@Override
			public void onError(int action, int errorCode, JSONObject resultDatas) {
				if (loginGuideListener != null) {
					loginGuideListener.onError(action, errorCode, resultDatas);
				}
			}
		});

		Context context = InternalContext.getInstance().getApplicationContext();
		if (context == null) {
			SelvasLog.e(TAG, "application Context is null. Can not start Profile Activity.");
			showPageReturnError(loginGuideListener);
			return;
		}

		Intent intent = new Intent(context, ProfilePage.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	/**
	 * Same flow as showLoginGuide under the "login_set_account" key: the caller receives the old
	 * and new user ids, not the page's own data.
	 */
	public void showAccountSetting(
			final Selvas.SelvasResponseListener setAccountListener) {
		SelvasLog.i(TAG, "[showAccountSetting] call.");

		setPage("login_set_account");

		final String oldUserId = SelvasUserInfoClass.getInstance().getUserId();
		setSelvasResponseListener(new Selvas.SelvasResponseListener() {
			@Override
			public void onSuccess(int action, int errorCode, JSONObject resultDatas) {
				if (setAccountListener != null) {
					JSONObject oResultData = new JSONObject();
					JSONObject oResult = new JSONObject();
					try {
						oResult.put("newUserId", SelvasUserInfoClass.getInstance().getUserId());
						oResult.put("oldUserId", oldUserId);
						oResultData.put("result", oResult);
					} catch (JSONException e) {
						e.printStackTrace();
					}

					setAccountListener.onSuccess(action, errorCode, oResultData);
				}
			}

			@Override
			public void onError(int action, int errorCode, JSONObject resultDatas) {
				if (setAccountListener != null) {
					setAccountListener.onError(action, errorCode, resultDatas);
				}
			}
		});

		Context context = InternalContext.getInstance().getApplicationContext();
		if (context == null) {
			SelvasLog.e(TAG, "application Context is null. Can not start Profile Activity.");
			showPageReturnError(setAccountListener);
			return;
		}

		Intent intent = new Intent(context, ProfilePage.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	/**
	 * Plain forwarding with no start parameters; the screen is chosen by the "profile" page key.
	 */
	public void showProfilePage(final Selvas.SelvasResponseListener profileListener) {
		SelvasLog.i(TAG, "[showProfilePage] call.");

		setPage("profile");
		setSelvasResponseListener(new Selvas.SelvasResponseListener() {
			@Override
			public void onSuccess(int action, int errorCode, JSONObject resultDatas) {
				if (profileListener != null) {
					profileListener.onSuccess(action, errorCode, resultDatas);
				}
			}

			@Override
			public void onError(int action, int errorCode, JSONObject resultDatas) {
				if (profileListener != null) {
					profileListener.onError(action, errorCode, resultDatas);
				}
			}
		});

		Context context = InternalContext.getInstance().getApplicationContext();
		if (context == null) {
			SelvasLog.e(TAG, "application Context is null. Can not start Profile Activity.");
			showPageReturnError(profileListener);
			return;
		}

		Intent intent = new Intent(context, ProfilePage.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	/**
	 * Reports action 200, code 904 with string 12 under "result". It calls responseListener
	 * without a null check, so callers that pass null reach an exception here.
	 */
	private void showPageReturnError(Selvas.SelvasResponseListener responseListener) {
		try {
			JSONObject eData = new JSONObject();
			eData.put("result", SelvasString.getString(12));
			responseListener.onError(200, 904, eData);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The static listener slot in SelvasPickerHelper serves as a busy marker. It is filled before
	 * the user lookup, so a second call made while the lookup is pending returns at once without
	 * any callback.
	 */
	public void uploadProfileImageFromPicker(SelvasPickerListener listener) {
		// a picker is already in progress
		if (SelvasPickerHelper.getSelvasPickerListener() != null)
			return;
		SelvasPickerHelper.setSelvasPickerListener(listener);
		AccountV2.getInstance().localUser(false, new Selvas.SelvasResponseListener() {
			@Override
			public void onSuccess(int action, int errorCode, JSONObject resultDatas) {
				// optString gives an empty string when "profile_image" is absent, so the picker
				// then starts with an empty URL.
				JSONObject jUserInfo = resultDatas.optJSONObject("result");
				String imageUrl = jUserInfo.optString("profile_image");
				Context context = InternalContext.getInstance().getApplicationContext();
				// On success the listener slot stays filled; this method clears it only on the
				// error path.
				Intent intent = new Intent(context, SelvasPickerHelper.class);
				intent.putExtra("image_url_param", imageUrl);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(intent);

			}

			@Override
			public void onError(int action, int errorCode, JSONObject resultDatas) {
				// the lookup failed: free the picker for the next call and tell this caller
				SelvasPickerHelper.setSelvasPickerListener(null);
				listener.onError(action, errorCode, resultDatas);
			}
		});
	}
}
