package com.evraren.internal;

import android.app.Activity;

public class SelvasPickerHelper extends Activity {

	private static SelvasPickerListener sSelvasPickerListener = null;

	static SelvasPickerListener getSelvasPickerListener() {
		return sSelvasPickerListener;
	}

	static void setSelvasPickerListener(SelvasPickerListener listener) {
		sSelvasPickerListener = listener;
	}
}
