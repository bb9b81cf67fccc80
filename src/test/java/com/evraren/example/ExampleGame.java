package com.evraren.example;

import android.app.Activity;
import android.os.Bundle;

import com.evraren.GameTest;
import com.evraren.api.Selvas;
import com.evraren.internal.request.ResponseListener;
import com.evraren.purchase.SelvasPayment;
import com.evraren.stubs.GameServer;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The example: a game Activity, hosted by Robolectric, that starts the SDK against the stand-in
 * game server and prints what one job, a receipt query, gives back.
 * Run it with: mvn -B -ntp test -Dtest=ExampleGame
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleGame {

	static final CountDownLatch sDone = new CountDownLatch(1);

	public static class GameActivity extends Activity {
		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			Selvas.initialize(this, "GAME0001");
			SelvasPayment.getReceipt("gem100", new ResponseListener() {
				@Override
				public void onResponse(String url, String method, int responseCode, String response) {
					System.out.println("getReceipt(gem100): " + responseCode + " " + response);
					sDone.countDown();
				}
			});
		}
	}

	@Test
	public void run() throws Exception {
		GameServer server = new GameServer(0);
		try {
			GameTest.setMetaData("com.evraren.server", server.getUrl());
			Robolectric.buildActivity(GameActivity.class).setup();
			sDone.await(20, TimeUnit.SECONDS);
		} finally {
			server.stop();
		}
	}
}
