package com.evraren.purchase.alipay;

import android.app.Dialog;
import android.content.Context;

class AlipayPurchaseDialog extends Dialog {

	AlipayPurchaseDialog(Context context, String outTradeId, String productId, String fee,
			AlipayPurchaseManager.EvraRenAlipayPurchaseListener listener) {
		super(context);
	}
}
