package com.evraren.playgames;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.evraren.internal.util.SelvasLog;

/**
 * Google sign-in for Play Games: the sign-in screen is started for a result, and its result,
 * handed on through Selvas.onActivityResult, reaches the listener that setup() was given.
 */
public class GameHelper {
	private static final String TAG = "GameHelper";

	public static final int RC_SIGN_IN = 9003;

	public interface GameHelperListener {
		void onSignInFailed();

		void onSignInSucceeded();
	}

	private final Activity mActivity;
	private GoogleApiClient mGoogleApiClient = null;
	private GameHelperListener mListener = null;

	public GameHelper(Activity activity) {
		mActivity = activity;
	}

	public void setup(GameHelperListener listener) {
		mListener = listener;
		if (mGoogleApiClient == null) {
			mGoogleApiClient = new GoogleApiClient.Builder(mActivity, null, null)
					.addApi(Auth.GOOGLE_SIGN_IN_API, GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN)
					.addApi(Games.API)
					.build();
		}
	}

	/**
	 * Starts the sign-in screen from the given activity; the stand-in services show no error
	 * dialogs, so showErrorDialogs has nothing to change.
	 */
	public void beginUserInitiatedSignIn(Activity activity, boolean showErrorDialogs) {
		activity.startActivityForResult(Auth.GoogleSignInApi.getSignInIntent(mGoogleApiClient), RC_SIGN_IN);
	}

	public void onActivityResult(int requestCode, int responseCode, Intent intent) {
		if (requestCode != RC_SIGN_IN) {
			return;
		}
		GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(intent);
		SelvasLog.d(TAG, "[onActivityResult] status : " + (result == null ? null : result.getStatus().getStatusCode()));
		if (mListener == null) {
			return;
		}
		if (result != null && result.isSuccess()) {
			mGoogleApiClient.connect(GoogleApiClient.SIGN_IN_MODE_OPTIONAL);
			mListener.onSignInSucceeded();
		} else {
			mListener.onSignInFailed();
		}
	}
}
