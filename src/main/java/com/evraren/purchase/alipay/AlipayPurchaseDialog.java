/*
 * Builds the payment page address from the order id, product id and fee, and shows it full screen
 * in a WebView with JavaScript on. Pages there can call the bridge: callback only notifies the
 * listener, while complete notifies it and then closes the dialog.
 */
package com.evraren.purchase.alipay;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.evraren.api.Constants;
import com.evraren.internal.util.Util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The order's Alipay payment page from the game server, in a dialog. The page reports through the
 * JavaScript interface "alipay"; the listener hears when the dialog closes, in any way.
 */
class AlipayPurchaseDialog extends Dialog {

    private final String mUrl;
    private final AlipayPurchaseManager.EvraRenAlipayPurchaseListener mListener;

    AlipayPurchaseDialog(Context context, String outTradeId, String productId, String fee,
            final AlipayPurchaseManager.EvraRenAlipayPurchaseListener listener) {
        // The translucent, title-less full-screen theme lets the page take the whole screen.
        super(context, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        mListener = listener;

        JSONObject params = new JSONObject();
        try {
            params.put("out_trade_no", outTradeId);
            params.put("product_id", productId);
            params.put("fee", fee);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The params are URL-encoded and added after "?" to the ALIPAY_PAGE_URL address, e.g. a
        // fee of 1.5 goes as fee=1.5.
        mUrl = Constants.getInstance().getUrl(Constants.ApiURL.ALIPAY_PAGE_URL, "?" + Util.escapeUrlString(null, params));

        // Set once here, so onCloseAlipayDialog follows complete() as well as the close button.
        setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                listener.onCloseAlipayDialog();
            }
        });
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Context context = getContext();
        // Layout and view ids are found by name at run time, so a renamed resource yields id 0
        // here.
        setContentView(Util.getResId(context, "se_alipay_dialog", "layout"));

        WebView webView = (WebView) findViewById(Util.getResId(context, "evraren_alipay_webview", "id"));
        // A plain WebViewClient keeps link navigation inside this WebView instead of opening a
        // browser.
        webView.setWebViewClient(new WebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        // Bridge methods are called on a WebView background thread, not the main thread.
        webView.addJavascriptInterface(new AlipayBridge(), "alipay");
        webView.loadUrl(mUrl);

        findViewById(Util.getResId(context, "evraren_alipay_close_btn", "id")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    private class AlipayBridge {
        @JavascriptInterface
        public void callback() {
            mListener.onReceivedAlipayCallback();
        }

        @JavascriptInterface
        public void complete() {
            // Completion is reported before dismiss, so the listener hears
            // onCompleteAlipayPurchase before onCloseAlipayDialog.
            mListener.onCompleteAlipayPurchase();
            dismiss();
        }
    }
}
