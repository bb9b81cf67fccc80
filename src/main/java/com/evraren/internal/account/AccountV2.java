package com.evraren.internal.account;

import com.evraren.api.Selvas;

public class AccountV2 {

	private static AccountV2 sInstance = null;

	public static AccountV2 getInstance() {
		if (sInstance == null) {
			sInstance = new AccountV2();
		}
		return sInstance;
	}

	public void localUser(boolean isRefresh, Selvas.SelvasResponseListener listener) {
	}
}
