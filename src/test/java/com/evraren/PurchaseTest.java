/*
 * Drives SelvasPayment against a BillingStore that is bound as the billing service and signs with
 * a fresh RSA key, and checks what reaches the GameServer. openTheStore runs after the base
 * class's setup: it adds two products and routes the billing bind intent to the store. Most tests
 * then call init before they query, buy or consume. Each helper wraps one SelvasPayment call in an
 * Answer and blocks on it, and purchase also builds the SelvasPurchaseActivity that the SDK starts
 * and hands it the store's reply as its activity result. Statistics are read back from the
 * requests the server got at the statistics URL, filtered by their kind.
 */
package com.evraren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;

import com.evraren.api.Constants;
import com.evraren.internal.util.Base64;
import com.evraren.purchase.SelvasPayment;
import com.evraren.purchase.SelvasPurchaseActivity;
import com.evraren.purchase.google.Purchase;
import com.evraren.purchase.google.SelvasConsumeClass;
import com.evraren.purchase.google.SelvasIabHelper;
import com.evraren.stubs.BillingStore;
import com.evraren.stubs.GameServer;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

public class PurchaseTest extends GameTest {

	/**
	 * resetSdk clears this singleton's helper, inventory and listener before each test, so nothing
	 * from an earlier test's binding is left in it.
	 */
	private static final SelvasPayment PAYMENT = SelvasPayment.INSTANCE;
	/**
	 * Its private key signs the store's data and its public key goes to iabInit; a test that
	 * passes a different pair expects verification to fail.
	 */
	private KeyPair mKeys;
	private BillingStore mStore;

	@Before
	public void openTheStore() throws Exception {
		mKeys = newKeys();
		mStore = new BillingStore(game, mKeys.getPrivate());
		mStore.addProduct("gem100", "$1.99", 1990000, "USD");
		mStore.addProduct("gem200", "$2.99", 2990000, "USD");
		// A bindService call carrying this action and package is answered with mStore as the
		// connected service.
		Intent bind = new Intent(SelvasIabHelper.BIND_ACTION).setPackage(SelvasIabHelper.STORE_PACKAGE);
		shadowOf(game.getApplication()).setComponentNameAndServiceForBindServiceForIntent(bind,
				new ComponentName(SelvasIabHelper.STORE_PACKAGE, "BillingService"), mStore);
	}

	private static KeyPair newKeys() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(1024);
		return generator.generateKeyPair();
	}

	private Answer init(KeyPair keys, boolean isTestMode) throws Exception {
		Answer answer = new Answer();
		// getEncoded gives the X.509 form of the public key, which is sent Base64-encoded together
		// with the test-mode flag.
		PAYMENT.iabInit(Base64.encode(keys.getPublic().getEncoded()), isTestMode, answer);
		return answer.await();
	}

	private Answer query(String... skus) throws Exception {
		Answer answer = new Answer();
		PAYMENT.iabQueryInventory(skus, answer);
		return answer.await();
	}

	/** The game buys; the store's buy screen answers as the store decides. */
	private Answer purchase(String sku) throws Exception {
		Answer answer = new Answer();
		PAYMENT.iabPurchaseProduct(game, sku, "hub_gem", "payload-1", answer);
		Intent started = null;
		// Polls until the answer arrives or the SDK starts SelvasPurchaseActivity; any other
		// started intents are consumed and dropped.
		for (int i = 0; i < 500 && !answer.isAnswered() && started == null; i++) {
			Intent next = shadowOf(game).getNextStartedActivity();
			if (next == null) {
				Thread.sleep(20);
			} else if (next.getComponent() != null && next.getComponent().getClassName().equals(SelvasPurchaseActivity.class.getName())) {
				started = next;
			}
		}
		// When the SDK answers without starting the purchase screen, that answer is simply
		// awaited.
		if (started == null) {
			return answer.await();
		}
		Activity activity = Robolectric.buildActivity(SelvasPurchaseActivity.class, started).setup().get();
		// The buy flow the activity launched for a result; if none was launched, there is nothing
		// for the store to answer.
		ShadowActivity.IntentSenderRequest buy = shadowOf(activity).getLastIntentSenderRequest();
		if (buy != null) {
			// The store picks the reply, and BillingStore.resultCode supplies the code delivered
			// with it.
			Intent result = mStore.answerLastBuy();
			shadowOf(activity).callOnActivityResult(buy.requestCode, BillingStore.resultCode(result), result);
		}
		return answer.await();
	}

	/**
	 * Each log becomes "transaction_id method", with an empty string for a missing key; for
	 * example, a recovery log for t-owned that has no method reads "t-owned ".
	 */
	private List<String> statistics(String kind) throws Exception {
		List<String> transactions = new ArrayList<String>();
		for (GameServer.Received log : server.getReceived(Constants.ApiURL.STATISTICS_URL)) {
			if (kind.equals(log.json().getString("kind"))) {
				transactions.add(log.json().optString("transaction_id") + " " + log.json().optString("method"));
			}
		}
		return transactions;
	}

	/**
	 * Re-reads the server's logs every 20 ms for about ten seconds, then requires exactly count
	 * entries of that kind.
	 */
	private List<String> awaitStatistics(String kind, int count) throws Exception {
		for (int i = 0; i < 500 && statistics(kind).size() < count; i++) {
			Thread.sleep(20);
		}
		assertEquals(count, statistics(kind).size());
		return statistics(kind);
	}

	@Test
	public void initBindsTheStoreAndReportsItsRefusal() throws Exception {
		// Before iabInit, query, purchase and consume each answer 951.
		assertEquals(951, query("gem100").errorCode);
		assertEquals(951, purchase("gem100").errorCode);
		Answer consume = new Answer();
		PAYMENT.iabConsumeProduct("gem100", true, consume);
		assertEquals(951, consume.await().errorCode);

		// A successful init answers 1000 and leaves exactly one bound service connection.
		assertEquals(1000, init(mKeys, false).errorCode);
		assertEquals(1, shadowOf(game.getApplication()).getBoundServiceConnections().size());

		// After unbinding, init runs again with the store answering 3 for in-app billing, and this
		// time it reports 803.
		PAYMENT.iabUnbindService();
		mStore.setBillingSupported(SelvasIabHelper.ITEM_TYPE_INAPP, 3);
		assertEquals(803, init(mKeys, false).errorCode);
	}

	@Test
	public void inventoryHasDetailsAndOwnedPurchasesAndSendsRecoveryLogs() throws Exception {
		// The product is owned before init, with a developer payload that carries the transaction
		// id and the game's product id.
		mStore.own("gem100", "{\"tId\":\"t-owned\",\"hub\":\"hub_gem\",\"game\":\"p\"}");
		init(mKeys, false);
		JSONObject result = query("gem100", "gem200").result.getJSONObject("result");
		// Outside test mode the result holds Lists: details for both skus and the owned Purchase
		// objects.
		assertEquals(2, ((List<?>) result.get("skuinfo")).size());
		List<?> owned = (List<?>) result.get("purchase");
		assertEquals(1, owned.size());
		assertEquals("hub_gem", ((Purchase) owned.get(0)).getGameProductId());
		// Finding the owned purchase sends one purchase_recovery log for its transaction, with an
		// empty method.
		assertEquals("[t-owned ]", awaitStatistics("purchase_recovery", 1).toString());

		Answer pending = new Answer();
		PAYMENT.iabQueryInventoryForPendingList(new String[] { "gem100" }, pending);
		assertFalse(pending.await().result.getJSONObject("result").getBoolean("isEmptyPendingList"));
		Answer empty = new Answer();
		// An empty sku array answers 902 instead of a pending-list flag.
		PAYMENT.iabQueryInventoryForPendingList(new String[0], empty);
		assertEquals(902, empty.await().errorCode);
	}

	@Test
	public void paidPurchaseIsReturnedWithItsTransaction() throws Exception {
		init(mKeys, false);
		query("gem100", "gem200");
		mStore.setPaid("gem100");
		Answer bought = purchase("gem100");
		assertTrue(bought.success);
		Purchase purchase = (Purchase) bought.result.getJSONObject("result").get("purchase");
		assertEquals("gem100", purchase.getSku());
		assertEquals("hub_gem", purchase.getGameProductId());
		assertEquals("payload-1", purchase.getDeveloperPayload());
		// The purchase makes one transaction request, and its purchase_start and purchase logs
		// both carry the returned Purchase's transaction id followed by an empty method.
		assertEquals(1, server.getReceived(Constants.ApiURL.TRANSACTION_URL).size());
		String started = awaitStatistics("purchase_start", 1).get(0);
		assertEquals(started, awaitStatistics("purchase", 1).get(0));
		assertEquals(purchase.getTransactionId() + " ", started);

		// Buying the same product again without consuming it answers 204.
		assertEquals(204, purchase("gem100").errorCode);
	}

	@Test
	public void unpaidUnsignedUnknownAndConcurrentPurchasesFail() throws Exception {
		// This key pair differs from the store's, so the signatures the store makes don't verify
		// against it.
		init(newKeys(), false);
		query("gem100", "gem200");
		// An unpaid buy gives 800 + 1 = 801; an sku the store doesn't list gives 902.
		assertEquals(800 + 1, purchase("gem100").errorCode);
		assertEquals(902, purchase("gem999").errorCode);

		mStore.setPaid("gem100");
		// A paid purchase signed with the other key gives 800 plus the helper's
		// verification-failed code.
		assertEquals(800 + SelvasIabHelper.IABHELPER_VERIFICATION_FAILED, purchase("gem100").errorCode);

		// The first purchase's screen is built but never answered; the second purchase, started
		// while the first waits, answers 800 plus the user-cancelled code.
		Answer first = new Answer();
		PAYMENT.iabPurchaseProduct(game, "gem200", "hub_gem", "payload-1", first);
		Robolectric.buildActivity(SelvasPurchaseActivity.class, nextStarted(SelvasPurchaseActivity.class)).setup();
		assertEquals(800 + SelvasIabHelper.IABHELPER_USER_CANCELLED, purchase("gem200").errorCode);
	}

	@Test
	public void consumeFinishesTheTransactionAndReportsEachProduct() throws Exception {
		mStore.own("gem100", "{\"tId\":\"t-1\",\"hub\":\"hub_gem\"}");
		mStore.own("gem200", "{\"tId\":\"t-2\",\"hub\":\"hub_gem2\"}");
		init(mKeys, false);
		query("gem100", "gem200");

		Answer consumed = new Answer();
		PAYMENT.iabConsumeProduct("gem100", true, consumed);
		assertTrue(consumed.await().success);
		// Consuming removes the product from the store, sends one finish-transaction request
		// listing t-1, and logs purchase_end as "t-1 1".
		assertFalse(mStore.owns("gem100"));
		awaitReceived(Constants.ApiURL.FINISH_TRANSACTION_URL, 1);
		assertEquals("[\"t-1\"]", server.getReceived(Constants.ApiURL.FINISH_TRANSACTION_URL).get(0).json().getJSONArray("transaction_ids").toString());
		assertEquals("[t-1 1]", awaitStatistics("purchase_end", 1).toString());

		Answer notOwned = new Answer();
		PAYMENT.iabConsumeProduct("gem100", true, notOwned);
		// Consuming the same product again, now that it is no longer owned, answers 902.
		assertEquals(902, notOwned.await().errorCode);

		mStore.own("gem100", "{\"tId\":\"t-3\"}");
		// gem100 is owned again under t-3 and the inventory is queried, then gem200 is refunded
		// before the batch consume.
		query("gem100", "gem200");
		mStore.refund("gem200");
		SelvasConsumeClass both = new SelvasConsumeClass();
		both.addProduct("gem100", false);
		both.addProduct("gem200", true);
		Answer lists = new Answer();
		PAYMENT.iabConsumeProduct(both, lists);
		// The batch answer reports each product separately: gem100 in successlist, and gem200 in
		// faillist with the store's response 8.
		JSONObject result = lists.await().result.getJSONObject("result");
		assertEquals("gem100", result.getJSONArray("successlist").getJSONObject(0).getString("productId"));
		assertEquals("gem200", result.getJSONArray("faillist").getJSONObject(0).getString("productId"));
		assertEquals(8, result.getJSONArray("faillist").getJSONObject(0).getInt("response"));
	}

	@Test
	public void testModeAnswersUnpaidWithoutAStore() throws Exception {
		// Test mode answers 1000 without binding any service, and its query returns an empty
		// JSONArray instead of a List.
		assertEquals(1000, init(mKeys, true).errorCode);
		assertTrue(shadowOf(game.getApplication()).getBoundServiceConnections().isEmpty());
		assertEquals(0, ((org.json.JSONArray) query("gem100").result.getJSONObject("result").get("purchase")).length());
		// In test mode a purchase answers 801, a single consume 902 and an empty batch consume
		// 808.
		assertEquals(801, purchase("gem100").errorCode);
		Answer consume = new Answer();
		PAYMENT.iabConsumeProduct("gem100", true, consume);
		assertEquals(902, consume.await().errorCode);
		Answer consumes = new Answer();
		PAYMENT.iabConsumeProduct(new SelvasConsumeClass(), consumes);
		assertEquals(808, consumes.await().errorCode);
	}

	@Test
	public void receiptsReachTheServer() throws Exception {
		FoundationTest.Response registered = new FoundationTest.Response();
		// Receipts go to the GameServer, not the store; the comma-separated ids arrive unchanged
		// as the product_ids query parameter.
		SelvasPayment.registerReceipt("receipt-1", registered);
		assertEquals(200, registered.await().code);
		FoundationTest.Response receipts = new FoundationTest.Response();
		SelvasPayment.getReceipt("gem100,gem200", receipts);
		assertEquals("[\"receipt-1\"]", receipts.await().body.getJSONArray("result").toString());
		assertEquals("gem100,gem200", server.getReceived(Constants.ApiURL.GET_RECEIPTS_URL).get(0).query.get("product_ids"));
	}

	@Test
	public void purchaseActivitySendsSessionLogs() throws Exception {
		// Only the activity's lifecycle runs here, and it yields one session_start and one
		// session_end log.
		Robolectric.buildActivity(SelvasPurchaseActivity.class).create().start().stop();
		awaitStatistics("session_start", 1);
		awaitStatistics("session_end", 1);
	}

	@Test
	public void subscriptionsAreTheStoresAnswerAndUnbindingUnbinds() throws Exception {
		// When the store answers 3 for subscriptions, init leaves them reported as unsupported;
		// when it answers 0 after a rebind, they are supported.
		mStore.setBillingSupported(SelvasIabHelper.ITEM_TYPE_SUBS, 3);
		init(mKeys, false);
		assertFalse(PAYMENT.areSubscriptionsSupported());
		PAYMENT.iabUnbindService();
		// iabUnbindService leaves exactly one unbound connection behind.
		assertEquals(1, shadowOf(game.getApplication()).getUnboundServiceConnections().size());

		mStore.setBillingSupported(SelvasIabHelper.ITEM_TYPE_SUBS, 0);
		init(mKeys, false);
		assertTrue(PAYMENT.areSubscriptionsSupported());
	}
}
