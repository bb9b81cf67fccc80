/*
 * Holds the SDK's single entry object and routes calls to the web UI, the two Google sign-in
 * helpers and the activity-result path; initialize stores the application context and game client
 * id before it builds that object. Each sign-in call hands its listener to its helper, then starts
 * SelvasPurchaseActivity with a purpose code: 3 for SignInGooglePlayGame and 2 for GameHelper. The
 * game passes its onActivityResult on here, which forwards it to GameHelper and fires a pending
 * internal sign-in listener once.
 */
package com.evraren.api;

import android.app.Activity;
import android.content.Intent;

import com.evraren.internal.SelvasWebUI;
import com.evraren.internal.context.InternalContext;
import com.evraren.internal.info.SelvasAppInfoClass;
import com.evraren.login.SignInGooglePlayGame;
import com.evraren.playgames.GameHelper;
import com.evraren.purchase.SelvasPurchaseActivity;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * The SDK's facade. A game calls {@link #initialize(Activity, String)} once; until then
 * getInstance() is null.
 */
public class Selvas {

	private static Selvas sInstance = null;

	private final SignInGooglePlayGame mGooglePlayGame;
	private final GameHelper mGameHelper;
	/**
	 * One-shot: cleared right after onActivityResult calls it, so each setting hears at most one
	 * result.
	 */
	private InternalActivityGoogleLoginListener mInternalActivityGoogleLoginListener = null;

	public interface SelvasResponseListener {
		void onSuccess(int action, int errorCode, JSONObject resultDatas);

		void onError(int action, int errorCode, JSONObject resultDatas);
	}

	public interface SelvasChatListener {
		void onChatMessage(ArrayList<JSONObject> msgs);

		void onDisconnected();

		void onReconnected();
	}

	public interface SelvasNewChatListener {
		void onHasNewChatListener();
	}

	public interface InternalActivityGoogleLoginListener {
		void onFinished();
	}

	private Selvas(Activity activity) {
		mGooglePlayGame = new SignInGooglePlayGame(activity);
		mGameHelper = new GameHelper(activity);
	}

	/**
	 * The start: the game's Activity and its game client id.
	 */
	public static void initialize(Activity activity, String gameClientId) {
		InternalContext.getInstance().setApplicationContext(activity);
		SelvasAppInfoClass.getInstance().setGameClientId(gameClientId);
		// Calling initialize again replaces the instance with new helpers built on the new
		// Activity; listeners set on the old instance are not carried over.
		sInstance = new Selvas(activity);
	}

	public static Selvas getInstance() {
		return sInstance;
	}

	public void showArticleContentPage(int articleCategory, int articleContent, SelvasResponseListener listener) {
		SelvasWebUI.getInstance().showArticleContentPage(articleCategory, articleContent, listener);
	}

	public void showWebURLPage(Activity activity, String url, SelvasResponseListener listener) {
		SelvasWebUI.getInstance().showWebURLPage(url, listener);
	}

	/**
	 * Google Sign-In through SignInGooglePlayGame: the listener hears the outcome.
	 */
	public void signInGooglePlayGame(Activity activity, SignInGooglePlayGame.SignInGooglePlayGameListener listener) {
		mGooglePlayGame.setup(listener);
		startPurchaseActivity(activity, 3);
	}

	/**
	 * Google sign-in through GameHelper: the listener hears the outcome.
	 */
	public void signInGameHelper(Activity activity, GameHelper.GameHelperListener listener) {
		mGameHelper.setup(listener);
		startPurchaseActivity(activity, 2);
	}

	/**
	 * The purpose goes in the int extra com.evraren.PURPOSE, and the caller's Activity is the
	 * context that starts the new one.
	 */
	private void startPurchaseActivity(Activity activity, int purpose) {
		Intent intent = new Intent(activity, SelvasPurchaseActivity.class);
		intent.putExtra("com.evraren.PURPOSE", purpose);
		activity.startActivity(intent);
	}

	public SignInGooglePlayGame getGooglePlayGame() {
		return mGooglePlayGame;
	}

	public GameHelper getSelvasGameHelper() {
		return mGameHelper;
	}

	public void setInternalActivityGoogleSignInListener(Activity activity, InternalActivityGoogleLoginListener listener) {
		mInternalActivityGoogleLoginListener = listener;
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// GameHelper gets every result, whatever the request code, before the internal listener is
		// told.
		mGameHelper.onActivityResult(requestCode, resultCode, data);
		if (mInternalActivityGoogleLoginListener != null) {
			mInternalActivityGoogleLoginListener.onFinished();
			mInternalActivityGoogleLoginListener = null;
		}
	}
}
