/*
 * Drives the SDK's two sign-in calls, signInGooglePlayGame and signInGameHelper, and checks what
 * their listeners hear. Each test makes the SDK call first. answerSignIn then plays the rest of
 * the flow: it opens the SelvasPurchaseActivity that the call started, checks that this activity
 * asked for the Google sign-in screen, and hands back a result. An Outcomes recorder keeps each
 * callback in order, so a test can check both how many answers came and which ones.
 */
package com.evraren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.evraren.api.Selvas;
import com.evraren.login.SignInGooglePlayGame;
import com.evraren.playgames.GameHelper;
import com.evraren.purchase.SelvasPurchaseActivity;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInApi;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

public class SignInTest extends GameTest {

	/**
	 * Implements both listener interfaces, so one recorder serves both sign-in calls. Each
	 * callback appends true for success or false for failure, so index 0 is the first answer
	 * heard.
	 */
	static class Outcomes implements SignInGooglePlayGame.SignInGooglePlayGameListener, GameHelper.GameHelperListener {
		final List<Boolean> heard = new ArrayList<Boolean>();

		@Override
		public void onSignInSucceeded() {
			heard.add(true);
		}

		@Override
		public void onSignInFailed() {
			heard.add(false);
		}
	}

	/** Opens the activity that the game's call started and answers its sign-in screen. */
	private Activity answerSignIn(GoogleSignInAccount account) {
		Intent result = new Intent();
		// With a null account the intent carries no EXTRA_ACCOUNT but still comes back as
		// RESULT_OK. This is how the tests drive a sign-in that returns no account.
		if (account != null) {
			result.putExtra(GoogleSignInApi.EXTRA_ACCOUNT, account);
		}
		return answerSignIn(Activity.RESULT_OK, result);
	}

	private Activity answerSignIn(int resultCode, Intent result) {
		// getNextStartedActivity takes the started activity off the game's queue, so this must
		// follow the SDK call, and each call can be answered only once. setup() runs the
		// activity's creation, which is where it asks for the sign-in screen checked below.
		Intent started = shadowOf(game).getNextStartedActivity();
		assertEquals(SelvasPurchaseActivity.class.getName(), started.getComponent().getClassName());
		Activity activity = Robolectric.buildActivity(SelvasPurchaseActivity.class, started).setup().get();
		ShadowActivity.IntentForResult signIn = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(GoogleSignInApi.ACTION_SIGN_IN, signIn.intent.getAction());
		shadowOf(activity).receiveResult(signIn.intent, resultCode, result);
		return activity;
	}

	@Test
	public void playGamesSignInReportsTheAccount() {
		Outcomes outcomes = new Outcomes();
		GoogleSignInAccount account = new GoogleSignInAccount("player-1", "p@example.com", "Pat Doe", "auth-code-1");
		Selvas.getInstance().signInGooglePlayGame(game, outcomes);
		Activity activity = answerSignIn(account);

		SignInGooglePlayGame signIn = Selvas.getInstance().getGooglePlayGame();
		assertEquals(1, outcomes.heard.size());
		assertTrue(outcomes.heard.get(0));
		assertEquals("player-1", signIn.getPlayerId());
		assertEquals("auth-code-1", signIn.getServerAuthToken());
		assertTrue(activity.isFinishing());

		// the same account object again counts as failed, and keeps the ids
		Selvas.getInstance().signInGooglePlayGame(game, new Outcomes());
		answerSignIn(account);
		// The count is read from the first recorder, not the one passed in the call above, so the
		// test expects the second result to reach the first listener as well.
		assertEquals(2, outcomes.heard.size());
		assertFalse(outcomes.heard.get(1));
		assertEquals("player-1", signIn.getPlayerId());

		// The player id survived the failed second sign-in, but after signOut both isSignedIn and
		// isConnected are expected to be false.
		signIn.signOut();
		assertFalse(signIn.isSignedIn());
		assertFalse(signIn.isConnected());
	}

	@Test
	public void cancelledPlayGamesSignInFails() {
		Outcomes outcomes = new Outcomes();
		Selvas.getInstance().signInGooglePlayGame(game, outcomes);
		answerSignIn(null);
		assertEquals(1, outcomes.heard.size());
		assertFalse(outcomes.heard.get(0));
		// A sign-in that returns no account leaves no player id behind.
		assertNull(Selvas.getInstance().getGooglePlayGame().getPlayerId());

		// the sign-in screen closed with no result at all
		Selvas.getInstance().signInGooglePlayGame(game, outcomes);
		assertTrue(answerSignIn(Activity.RESULT_CANCELED, null).isFinishing());
		assertFalse(outcomes.heard.get(1));
	}

	@Test
	public void gameHelperSignInReachesTheListenerAndClosesTheActivity() {
		Outcomes outcomes = new Outcomes();
		Selvas.getInstance().signInGameHelper(game, outcomes);
		// The game-helper path is given an account that has only a player id; email, name and auth
		// code are null.
		Activity activity = answerSignIn(new GoogleSignInAccount("player-2", null, null, null));
		assertEquals(1, outcomes.heard.size());
		assertTrue(outcomes.heard.get(0));
		assertTrue(activity.isFinishing());

		Selvas.getInstance().signInGameHelper(game, outcomes);
		answerSignIn(null);
		assertFalse(outcomes.heard.get(1));
		Selvas.getInstance().signInGameHelper(game, outcomes);
		answerSignIn(Activity.RESULT_CANCELED, null);
		assertFalse(outcomes.heard.get(2));
	}
}
