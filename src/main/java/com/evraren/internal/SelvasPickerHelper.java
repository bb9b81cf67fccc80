/*
 * Runs as a short-lived Activity: onCreate opens the system image picker. onActivityResult then
 * either reports a cancel or a copy failure at once, or copies the picked image into the cache
 * directory and uploads it on a new thread while the Activity finishes. The listener is static and
 * shared; takeListener hands it out and clears it under a lock, so each listener hears exactly one
 * outcome.
 */
package com.evraren.internal;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.evraren.api.Constants;
import com.evraren.internal.request.FileRequest;
import com.evraren.internal.util.SelvasLog;
import com.evraren.internal.util.Util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lets the user pick an image, uploads it as the profile image (image_url_param is the current
 * one), reports the outcome to the SelvasPickerListener and clears it, so that the next upload can
 * start.
 */
public class SelvasPickerHelper extends Activity {
	private static final String TAG = "SelvasPickerHelper";
	private static final int REQUEST_PICK_IMAGE = 7101;

	private static SelvasPickerListener sSelvasPickerListener = null;

	private String mImageUrl;

	static SelvasPickerListener getSelvasPickerListener() {
		return sSelvasPickerListener;
	}

	static void setSelvasPickerListener(SelvasPickerListener listener) {
		sSelvasPickerListener = listener;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mImageUrl = getIntent().getStringExtra("image_url_param");
		Intent pick = new Intent(Intent.ACTION_PICK);
		pick.setType("image/*");
		startActivityForResult(pick, REQUEST_PICK_IMAGE);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Uri image = data == null ? null : data.getData();
		// Any other request code, a result other than RESULT_OK, or no Uri counts as a user
		// cancel, error 906.
		if (requestCode != REQUEST_PICK_IMAGE || resultCode != RESULT_OK || image == null) {
			report(906, "user cancelled");
			return;
		}
		final File file = new File(getCacheDir(), "profile_image_upload");
		try {
			copy(getContentResolver().openInputStream(image), file);
		} catch (IOException e) {
			SelvasLog.e(TAG, "[onActivityResult] " + e.getMessage());
			report(600, e.getMessage());
			return;
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				FileRequest request = new FileRequest(Constants.getInstance().getUrl(Constants.ApiURL.PROFILE_IMAGE_URL, ""),
						"POST", null, file.getAbsolutePath());
				request.exec();
				// The temporary file is deleted after exec whether or not the upload worked.
				file.delete();
				JSONObject json;
				try {
					json = new JSONObject(request.getResponseBody());
				} catch (JSONException e) {
					json = new JSONObject();
				}
				SelvasPickerListener listener = takeListener();
				if (listener != null) {
					// Success needs both HTTP 200 and body error 1000. Otherwise the body's error
					// is used, or the HTTP status when the body has none: a 500 with a non-JSON
					// body reports 500, and a 200 with body {} reports 200.
					if (request.getResponseCode() == 200 && json.optInt("error") == 1000) {
						listener.onSuccess(200, 1000, json);
					} else {
						listener.onError(200, json.optInt("error", request.getResponseCode()), json);
					}
				}
			}
		}).start();
		finish();
	}

	private static void copy(InputStream in, File file) throws IOException {
		OutputStream out = new FileOutputStream(file);
		try {
			byte[] buffer = new byte[4096];
			// Stops when read returns -1 at the end of the stream; both streams are closed in the
			// finally, even when a write fails.
			for (int n; (n = in.read(buffer)) > 0; ) {
				out.write(buffer, 0, n);
			}
		} finally {
			Util.close(in);
			Util.close(out);
		}
	}

	private static synchronized SelvasPickerListener takeListener() {
		SelvasPickerListener listener = sSelvasPickerListener;
		sSelvasPickerListener = null;
		return listener;
	}

	private void report(int errorCode, String message) {
		SelvasPickerListener listener = takeListener();
		if (listener != null) {
			JSONObject json = new JSONObject();
			try {
				json.put("result", message);
				json.put("profile_image", mImageUrl);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			listener.onError(200, errorCode, json);
		}
		finish();
	}
}
