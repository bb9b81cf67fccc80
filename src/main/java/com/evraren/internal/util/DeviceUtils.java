/*
 * Reads device values on demand; the udid is the only one stored, and the two static methods take
 * a Context so they work without the singleton.
 */
package com.evraren.internal.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.evraren.internal.context.InternalContext;

import java.util.Locale;
import java.util.UUID;

/**
 * The device's values: OS, model, a udid made once and kept, and the operator's country.
 */
public class DeviceUtils {

	private static DeviceUtils sInstance = null;

	public static DeviceUtils getInstance() {
		if (sInstance == null) {
			sInstance = new DeviceUtils();
		}
		return sInstance;
	}

	public String getOs() {
		return "android";
	}

	public String getDeviceModel() {
		return Build.MODEL;
	}

	public String getUdid() {
		SharedPreferences preferences = InternalContext.getInstance().getApplicationContext()
				.getSharedPreferences("evraren_device", Context.MODE_PRIVATE);
		String udid = preferences.getString("udid", null);
		// First call only: a random UUID is made and saved to the evraren_device file, and later
		// calls return it until the app's data is cleared.
		if (udid == null) {
			udid = UUID.randomUUID().toString();
			preferences.edit().putString("udid", udid).apply();
		}
		return udid;
	}

	/**
	 * Null when there is no network operator, as on a device without a SIM.
	 */
	public static OperatorData getMccCode(Context context) {
		if (context == null) {
			return null;
		}
		TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		String operator = telephonyManager == null ? null : telephonyManager.getNetworkOperator();
		// The operator string starts with the three-digit country code followed by the network
		// code, so an operator of 12345 gives 123; shorter or empty strings give null.
		if (operator == null || operator.length() < 3) {
			return null;
		}
		return new OperatorData(operator.substring(0, 3));
	}

	public static String getDeviceCountry(Context context) {
		if (context == null) {
			return null;
		}
		TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		String country = telephonyManager == null ? null : telephonyManager.getSimCountryIso();
		// Locale.US keeps the upper-casing free of local language rules, so us becomes US on any
		// device.
		return country == null ? null : country.toUpperCase(Locale.US);
	}
}
