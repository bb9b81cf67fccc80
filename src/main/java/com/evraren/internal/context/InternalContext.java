/*
 * A single process-wide Context, null until setApplicationContext is called.
 */
package com.evraren.internal.context;

import android.content.Context;

/**
 * Holds the application context that the SDK's start sets.
 */
public class InternalContext {

	private static InternalContext sInstance = null;
	private Context mApplicationContext = null;

	public static InternalContext getInstance() {
		if (sInstance == null) {
			sInstance = new InternalContext();
		}
		return sInstance;
	}

	public Context getApplicationContext() {
		return mApplicationContext;
	}

	public void setApplicationContext(Context context) {
		// The application context is kept, not the Activity passed in, so the static reference
		// does not hold the Activity.
		mApplicationContext = context == null ? null : context.getApplicationContext();
	}
}
