/*
 * Stores the SDK's per-device values as typed entries of one private preferences file, through a
 * single instance made on first use. Each getter and setter maps to one fixed key, and every
 * access fetches the preferences again through InternalContext, so nothing is cached here and
 * values written before a context exists are lost. Booleans read false and strings null when
 * unset, and the invitee status is kept as its enum constant's name. Writes use apply(), and
 * clearUserInfo removes its key group in one edit.
 */
package com.evraren.internal.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.evraren.internal.context.InternalContext;
import com.evraren.internal.info.SelvasUserInfoClass.INVITEES_STATUS;

/**
 * The SDK's stored values, in one SharedPreferences file.
 */
public class SharedUtil {

	/**
	 * File name given to getSharedPreferences; a new name would open a different, empty file and
	 * leave earlier values in the old one.
	 */
	private static final String PREF_NAME = "evraren_shared";

	/**
	 * Key names inside the file; changing one makes the value already stored under the old name
	 * unreadable through this class.
	 */
	private static final String USER_ID = "user_id";
	private static final String COUNTRY = "country";
	private static final String EXTERNAL_LANGUAGE = "external_language";
	private static final String FCM_TOKEN = "fcm_token";
	private static final String FB_SOURCE = "fb_source";
	private static final String UTM_SOURCE = "utm_source";
	private static final String UTM_CAMPAIGN = "utm_campaign";
	private static final String INVITEES_STATUS_KEY = "invitees_status";
	private static final String IS_CALLED_OPEN_URL = "is_called_open_url";
	private static final String IS_INTERNAL_USER = "is_internal_user";
	private static final String IS_MATCHED_GOOGLE_ACCOUNT = "is_matched_google_account";
	private static final String IS_NEW_ACCOUNT = "is_new_account";
	private static final String IS_PLAY_GAME_SIGNED_IN = "is_play_game_signed_in";
	private static final String IS_QUERY_FOR_REWARD = "is_query_for_reward";
	private static final String IS_SHOW_AGREE_PAGE = "is_show_agree_page";
	private static final String SHOW_ARTICLE_TIME = "show_article_time";
	private static final String SHOW_CLAN_ARTICLE_TIME = "show_clan_article_time";

	/** What clearUserInfo() removes: the user's own values, not the device's token or page state. */
	private static final String[] USER_INFO_KEYS = { USER_ID, COUNTRY, EXTERNAL_LANGUAGE, FB_SOURCE, UTM_SOURCE,
			UTM_CAMPAIGN, INVITEES_STATUS_KEY, IS_CALLED_OPEN_URL, IS_INTERNAL_USER, IS_MATCHED_GOOGLE_ACCOUNT,
			IS_NEW_ACCOUNT, IS_PLAY_GAME_SIGNED_IN, IS_QUERY_FOR_REWARD };

	/**
	 * Holds no data of its own, since each call reads the preferences anew, so one instance serves
	 * the whole process.
	 */
	private static SharedUtil sInstance = null;

	public static SharedUtil getInstance() {
		if (sInstance == null) {
			sInstance = new SharedUtil();
		}
		return sInstance;
	}

	/** Null before the start has given an application context: then nothing is stored and the defaults are read. */
	private SharedPreferences getPreferences() {
		Context context = InternalContext.getInstance().getApplicationContext();
		// MODE_PRIVATE keeps the file to this app's own user id.
		return context == null ? null : context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
	}

	private String getString(String key) {
		SharedPreferences preferences = getPreferences();
		// Null both for a missing context and for a key never written, so callers cannot tell the
		// two apart.
		return preferences == null ? null : preferences.getString(key, null);
	}

	private void putString(String key, String value) {
		SharedPreferences preferences = getPreferences();
		if (preferences != null) {
			// apply() updates the in-memory preferences at once and writes to disk in the
			// background, so a following read already sees the new value.
			preferences.edit().putString(key, value).apply();
		}
	}

	private boolean getBoolean(String key) {
		SharedPreferences preferences = getPreferences();
		// The && skips the lookup when there is no context, giving false just as an unset key
		// does.
		return preferences != null && preferences.getBoolean(key, false);
	}

	private void putBoolean(String key, boolean value) {
		SharedPreferences preferences = getPreferences();
		if (preferences != null) {
			preferences.edit().putBoolean(key, value).apply();
		}
	}

	private void putLong(String key, long value) {
		SharedPreferences preferences = getPreferences();
		if (preferences != null) {
			preferences.edit().putLong(key, value).apply();
		}
	}

	public String getUserId() {
		return getString(USER_ID);
	}

	public void putUserId(String userId) {
		putString(USER_ID, userId);
	}

	public String getCountry() {
		return getString(COUNTRY);
	}

	public void putCountry(String country) {
		putString(COUNTRY, country);
	}

	public String getExternalLanguage() {
		return getString(EXTERNAL_LANGUAGE);
	}

	public void putExternalLanguage(String language) {
		putString(EXTERNAL_LANGUAGE, language);
	}

	public String getFCMToken() {
		return getString(FCM_TOKEN);
	}

	public void putFCMToken(String token) {
		putString(FCM_TOKEN, token);
	}

	public String getFbSource() {
		return getString(FB_SOURCE);
	}

	public void putFbSource(String fbSource) {
		putString(FB_SOURCE, fbSource);
	}

	public String getUtmSource() {
		return getString(UTM_SOURCE);
	}

	public void putUtmSource(String utmSource) {
		putString(UTM_SOURCE, utmSource);
	}

	public String getUtmCampaign() {
		return getString(UTM_CAMPAIGN);
	}

	public void putUtmCampaign(String utmCampaign) {
		putString(UTM_CAMPAIGN, utmCampaign);
	}

	public INVITEES_STATUS getInviteesStatus() {
		String status = getString(INVITEES_STATUS_KEY);
		// No stored value reads as NOT_SET_INVITEES_USER; a stored name that matches no constant
		// of INVITEES_STATUS makes valueOf throw IllegalArgumentException.
		return status == null ? INVITEES_STATUS.NOT_SET_INVITEES_USER : INVITEES_STATUS.valueOf(status);
	}

	public void putInviteesStatus(INVITEES_STATUS status) {
		// The name() form is what getInviteesStatus turns back with valueOf; null is passed to
		// putString, which removes the key, so the status reads NOT_SET_INVITEES_USER again.
		putString(INVITEES_STATUS_KEY, status == null ? null : status.name());
	}

	public boolean getIsCalledOpenUrl() {
		return getBoolean(IS_CALLED_OPEN_URL);
	}

	public void putIsCalledOpenUrl(boolean value) {
		putBoolean(IS_CALLED_OPEN_URL, value);
	}

	public boolean getIsInternalUser() {
		return getBoolean(IS_INTERNAL_USER);
	}

	public void putIsInternalUser(boolean value) {
		putBoolean(IS_INTERNAL_USER, value);
	}

	public boolean getIsMatchedGoogleAccount() {
		return getBoolean(IS_MATCHED_GOOGLE_ACCOUNT);
	}

	public void putIsMatchedGoogleAccount(boolean value) {
		putBoolean(IS_MATCHED_GOOGLE_ACCOUNT, value);
	}

	public boolean getIsNewAccount() {
		return getBoolean(IS_NEW_ACCOUNT);
	}

	public void putIsNewAccount(boolean value) {
		putBoolean(IS_NEW_ACCOUNT, value);
	}

	public boolean getIsPlayGameSignedIn() {
		return getBoolean(IS_PLAY_GAME_SIGNED_IN);
	}

	public void putIsPlayGameSignedIn(boolean value) {
		putBoolean(IS_PLAY_GAME_SIGNED_IN, value);
	}

	public boolean getIsQueryForReward() {
		return getBoolean(IS_QUERY_FOR_REWARD);
	}

	public void putIsQueryForReward(boolean value) {
		putBoolean(IS_QUERY_FOR_REWARD, value);
	}

	public void putIsShowAgreePage(boolean value) {
		putBoolean(IS_SHOW_AGREE_PAGE, value);
	}

	public void putShowArticleTime(long time) {
		putLong(SHOW_ARTICLE_TIME, time);
	}

	public void putShowClanArticleTime(long time) {
		putLong(SHOW_CLAN_ARTICLE_TIME, time);
	}

	public void clearUserInfo() {
		// With no context yet this returns without removing anything.
		SharedPreferences preferences = getPreferences();
		if (preferences == null) {
			return;
		}
		SharedPreferences.Editor editor = preferences.edit();
		// All removals share one editor and land together in the single apply, so no read sees
		// only some of them gone.
		for (String key : USER_INFO_KEYS) {
			editor.remove(key);
		}
		editor.apply();
	}
}
