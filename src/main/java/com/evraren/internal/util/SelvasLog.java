/*
 * Debug mode is checked on every call from the application's FLAG_DEBUGGABLE bit. Before the
 * context is set it is false, so d and i are dropped, while both e methods always write.
 */
package com.evraren.internal.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.util.Log;

import com.evraren.internal.context.InternalContext;

/**
 * android.util.Log; debug and info lines are written only while the app is debuggable.
 */
public class SelvasLog {

	public static boolean getDebugMode() {
		Context context = InternalContext.getInstance().getApplicationContext();
		return context != null && (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
	}

	public static void d(String tag, String msg) {
		if (getDebugMode()) {
			Log.d(tag, msg);
		}
	}

	public static void i(String tag, String msg) {
		if (getDebugMode()) {
			Log.i(tag, msg);
		}
	}

	public static void e(String tag, String msg) {
		Log.e(tag, msg);
	}

	public static void e(String tag, String msg, Throwable tr) {
		Log.e(tag, msg, tr);
	}
}
