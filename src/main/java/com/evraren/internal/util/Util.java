/*
 * Static helpers for the SDK: manifest meta-data, URL query building, resource lookup by name,
 * HTTP date parsing, quiet closing, fixed error callbacks and MD5 hex digests. None keeps state,
 * and most turn a failure into null, -1 or a printed stack trace rather than an exception.
 */
package com.evraren.internal.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.evraren.api.Selvas;
import com.evraren.api.SelvasString;

import java.io.Closeable;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class Util {

	/**
	 * A manifest meta-data value as a string, or null when the context or the key is missing.
	 */
	public static String getMetaStringData(Context context, String key) {
		if (context == null) {
			return null;
		}
		try {
			// Without GET_META_DATA the returned ApplicationInfo has no metaData bundle;
			// NameNotFoundException, answered with null, comes only if the app's own package is
			// not found.
			ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			Bundle metaData = info.metaData;
			Object value = metaData == null ? null : metaData.get(key);
			// String.valueOf turns numbers and booleans from the manifest into text, e.g. an
			// integer value 5 gives "5".
			return value == null ? null : String.valueOf(value);
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}

	/**
	 * The parameters, and the access token when there is one, as a URL query without the "?";
	 * null when there is nothing to send.
	 */
	public static String escapeUrlString(String accessToken, JSONObject params) {
		StringBuilder query = new StringBuilder();
		try {
			if (params != null) {
				Iterator<String> keys = params.keys();
				while (keys.hasNext()) {
					String key = keys.next();
					// Each value is turned to text and encoded with its key, e.g. {"a":"x y"} with
					// token t gives a=x+y&access_token=t, the token always last.
					appendQuery(query, key, String.valueOf(params.get(key)));
				}
			}
			if (accessToken != null) {
				appendQuery(query, "access_token", accessToken);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return query.length() == 0 ? null : query.toString();
	}

	private static void appendQuery(StringBuilder query, String key, String value) throws UnsupportedEncodingException {
		if (query.length() > 0) {
			query.append('&');
		}
		query.append(URLEncoder.encode(key, "UTF-8")).append('=').append(URLEncoder.encode(value, "UTF-8"));
	}

	public static int getResId(Context context, String name, String type) {
		// Finds a resource by name and type in the app's own package; 0 means no such resource.
		return context.getResources().getIdentifier(name, type, context.getPackageName());
	}

	/**
	 * An HTTP Date header in milliseconds, or -1 when it cannot be read.
	 */
	public static long getServerTime(String httpDate) {
		try {
			// Locale.US keeps day and month names in English whatever the device language; a new
			// formatter per call means no SimpleDateFormat is shared between threads.
			return new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US).parse(httpDate).getTime();
		} catch (ParseException e) {
			return -1;
		}
	}

	public static void close(Closeable closeable) {
		if (closeable != null) {
			try {
				closeable.close();
			} catch (IOException e) {
			}
		}
	}

	public static void sendInvalidParameterCallback(Selvas.SelvasResponseListener listener) {
		sendErrorCallback(listener, 902);
	}

	public static void sendJsonParseErrorCallback(Selvas.SelvasResponseListener listener) {
		sendErrorCallback(listener, 903);
	}

	/**
	 * The listener's onError gets 200, the given code, and a JSON object whose result is
	 * SelvasString.getString(9).
	 */
	private static void sendErrorCallback(Selvas.SelvasResponseListener listener, int errorCode) {
		JSONObject eData = new JSONObject();
		try {
			eData.put("result", SelvasString.getString(9));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		listener.onError(200, errorCode, eData);
	}

	public static String getMD5HashValue(String value) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(value.getBytes("UTF-8"));
			StringBuilder hex = new StringBuilder();
			for (byte b : digest) {
				// b & 0xff widens each byte to 0..255, so byte -1 prints as "ff"; the 16 digest
				// bytes give 32 lowercase hex characters.
				hex.append(String.format("%02x", b & 0xff));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			return null;
		} catch (UnsupportedEncodingException e) {
			return null;
		}
	}
}
