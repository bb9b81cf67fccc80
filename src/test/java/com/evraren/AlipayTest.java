/*
 * Drives the Alipay purchase dialog end to end against the stub game server: each test opens an
 * order, reads the trade id from the page loaded in the dialog's WebView, marks the trade paid or
 * not on the server, then plays the page's JavaScript calls and checks what the Answer receives. A
 * paid order must come back as a Purchase with market SelvasMarket_IAP that is also kept in
 * GreyMarketManager. openOrder must run first, since it sets the dialog and WebView fields that
 * the other helpers read.
 */
package com.evraren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.net.Uri;
import android.webkit.WebView;

import com.evraren.api.Constants;
import com.evraren.api.SelvasString;
import com.evraren.internal.info.SelvasUserInfoClass;
import com.evraren.internal.util.Util;
import com.evraren.purchase.alipay.AlipayPurchaseManager;
import com.evraren.purchase.google.Purchase;
import com.evraren.purchase.greymarket.GreyMarketManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class AlipayTest extends GameTest {

	private Dialog mDialog;
	private WebView mWebView;

	/**
	 * Sets a buyer, starts an order at the fixed price "6.00" with payload "payload-" plus the
	 * product id, and shows it; the dialog is taken as the latest one shown and must be visible.
	 */
	private Answer openOrder(String productId) {
		Answer answer = new Answer();
		SelvasUserInfoClass.getInstance().setUserid("buyer-1");
		AlipayPurchaseManager.getInstance().init(game, productId, "6.00", "payload-" + productId, answer);
		AlipayPurchaseManager.getInstance().show();
		mDialog = ShadowDialog.getLatestDialog();
		assertTrue(mDialog.isShowing());
		mWebView = (WebView) mDialog.findViewById(Util.getResId(game, "evraren_alipay_webview", "id"));
		return answer;
	}

	/**
	 * Returns the out_trade_no query value of the last URL loaded in the WebView, after checking
	 * that this URL is the payment page.
	 */
	private String tradeId() {
		Uri page = Uri.parse(shadowOf(mWebView).getLastLoadedUrl());
		assertEquals(Constants.ApiURL.ALIPAY_PAGE_URL, page.getPath());
		return page.getQueryParameter("out_trade_no");
	}

	/** What the payment page's button calls. */
	private void pagePays() throws Exception {
		callJavascript(mWebView, "alipay", "callback");
		callJavascript(mWebView, "alipay", "complete");
	}

	private void assertPurchased(Answer answer, String productId, String tradeId) throws Exception {
		answer.await();
		assertTrue(answer.success);
		assertEquals(1000, answer.errorCode);
		// The purchase sits under result.purchase in the answer's JSON; the contains check below
		// relies on Purchase's equals.
		Purchase purchase = (Purchase) answer.result.getJSONObject("result").get("purchase");
		assertEquals(tradeId, purchase.getOrderId());
		assertEquals(productId, purchase.getSku());
		assertEquals("payload-" + productId, purchase.getDeveloperPayload());
		assertEquals("SelvasMarket_IAP", purchase.getMarket());
		assertTrue(GreyMarketManager.getInstance().getConsumeData().contains(purchase));
	}

	@Test
	public void paidOrderIsReportedAndKept() throws Exception {
		Answer answer = openOrder("gem100");
		String tradeId = tradeId();
		assertEquals("gem100", Uri.parse(shadowOf(mWebView).getLastLoadedUrl()).getQueryParameter("product_id"));
		server.markPaid(tradeId);
		pagePays();
		assertFalse(mDialog.isShowing());
		assertPurchased(answer, "gem100", tradeId);
		assertEquals(1, server.getReceived(Constants.ApiURL.ALIPAY_RECEIPT_URL).size());
	}

	@Test
	public void closingUnpaidReportsCancelled() throws Exception {
		Answer answer = openOrder("gem100");
		mDialog.findViewById(Util.getResId(game, "evraren_alipay_close_btn", "id")).performClick();
		idleMain();
		answer.await();
		assertFalse(answer.success);
		assertEquals(906, answer.errorCode);
		assertEquals(SelvasString.getString(1), answer.result.getString("result"));
		assertEquals(0, server.getReceived(Constants.ApiURL.ALIPAY_RECEIPT_URL).size());
	}

	@Test
	public void unconfirmedReceiptIsTriedThreeTimes() throws Exception {
		// There is no markPaid here, so the server never confirms the trade; the test still
		// expects a success after three receipt requests.
		Answer answer = openOrder("gem100");
		String tradeId = tradeId();
		pagePays();
		assertPurchased(answer, "gem100", tradeId);
		assertEquals(3, server.getReceived(Constants.ApiURL.ALIPAY_RECEIPT_URL).size());
	}

	@Test
	public void secondPurchaseReportsLikeTheFirst() throws Exception {
		Answer first = openOrder("gem100");
		server.markPaid(tradeId());
		pagePays();
		first.await();

		Thread.sleep(2);
		Answer second = openOrder("gem200");
		String tradeId = tradeId();
		server.markPaid(tradeId);
		pagePays();
		assertPurchased(second, "gem200", tradeId);
		// Both purchases stay in the kept list; the second does not replace the first.
		assertEquals(2, GreyMarketManager.getInstance().getConsumeData().size());
	}
}
