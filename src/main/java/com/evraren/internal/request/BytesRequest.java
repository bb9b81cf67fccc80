/*
 * Uploads a log text, taken from the request parameters under "log_file", to a fixed HTTPS
 * endpoint as a multipart form body. The constructor hands the JSON to the base class and then
 * calls init, which pulls the text out of mParams. exec needs that text and returns early when it
 * is null. Otherwise it writes the multipart parts, streams the text in chunks of at most 1024
 * bytes and reads the reply, leaving the status in mResponseCode and the reply text in
 * mResponseBody.
 */
package com.evraren.internal.request;

import com.evraren.internal.util.DeviceUtils;
import com.evraren.internal.util.SelvasLog;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class BytesRequest extends BaseRequest {
    private static final String TAG = "BytesRequest";
    /**
     * Every part that exec writes is delimited by this boundary, so it must match the one
     * announced in ContentType; the closing delimiter appends a trailing "--".
     */
    private static final String BOUNDARY = "----WebKitFormBoundaryNTzJoxU8UA8K6hCL";
    protected static final String ContentType = "multipart/form-data;boundary=" + BOUNDARY;
    protected static final int DEFAULT_RETRY_COUNT = 0;

    private String mContentToUpload;

    public BytesRequest(JSONObject jsonObject) {
        super(jsonObject);
        init();
    }

    /**
     * Runs from the constructor after the base class has set mParams. A missing or non-string
     * "log_file" entry is only logged, which leaves mContentToUpload null so that exec later skips
     * the upload.
     */
    protected void init() {
        if (mParams == null) {
            return;
        }

        try {
            mContentToUpload = mParams.getString("log_file");
        } catch (JSONException jsonException) {
            SelvasLog.e(TAG, "================================");
            SelvasLog.e(TAG, "parameter parsing exception: " + jsonException.getMessage());
            SelvasLog.e(TAG, "================================");
        }

        SelvasLog.i(TAG, "content:" + mContentToUpload);
    }

    @Override
    public void exec() {
        if (mContentToUpload == null) {
            SelvasLog.e(TAG, "content to upload is null");
            return;
        }

        HttpsURLConnection urlConnection = null;
        try {
            URL url = new URL("https",
                    "logs.example",
                    443,
                    "/activities/upload");
            urlConnection = (HttpsURLConnection) url.openConnection();

            if (urlConnection == null) {
                SelvasLog.e(TAG, "HttpConnection object is null!");
                return;
            }

            urlConnection.setRequestProperty("Connection", "Keep-Alive");
            urlConnection.setRequestProperty("Content-Type", ContentType);
            urlConnection.setRequestMethod(SELVAS_POST);
            urlConnection.setDoOutput(true);
            urlConnection.setDoInput(true);
            urlConnection.setUseCaches(false);
            urlConnection.setConnectTimeout(DEFAULT_TIMEOUT);
            urlConnection.setReadTimeout(DEFAULT_TIMEOUT);

            // getBytes uses the platform default charset. The available() of this
            // ByteArrayInputStream reports exactly how many bytes are left, and that count drives
            // the chunk sizes below.
            ByteArrayInputStream file = new ByteArrayInputStream(mContentToUpload.getBytes());

            final DataOutputStream dos = new DataOutputStream(urlConnection.getOutputStream());

            int maxSize = 1024;
            int bufferSize = Math.min(file.available(), maxSize);
            byte[] buffer = new byte[bufferSize];

            // The device id and the current millisecond time name the upload; for example, id
            // "abc" at time 42 gives "abc_42.txt".
            String logUUID = DeviceUtils.getInstance().getUdid();
            String logFileName = logUUID + "_" + System.currentTimeMillis() + ".txt";
            // The body has two parts, both named "logs": first the file name as a plain value,
            // then the content with that name as its filename. writeBytes keeps only the low byte
            // of each char.
            dos.writeBytes("--" + BOUNDARY + "\r\n");
            dos.writeBytes("Content-Disposition: form-data; name=\"logs\"\r\n\r\n" + logFileName);
            dos.writeBytes("\r\n");
            dos.writeBytes("--" + BOUNDARY + "\r\n");
            dos.writeBytes("Content-Disposition: form-data; name=\"logs\";filename=\"" + logFileName + "\"\r\n");
            dos.writeBytes("\r\n");

            // For 2500 bytes of content, chunks of 1024, 1024 and 452 are written; then
            // available() is 0, the read asks for 0 bytes and returns 0, and the loop stops. Empty
            // content gives a zero-length buffer, so the loop never runs.
            int length = file.read(buffer, 0, bufferSize);
            while (length > 0) {
                dos.write(buffer, 0, bufferSize);
                bufferSize = Math.min(file.available(), maxSize);
                length = file.read(buffer, 0, bufferSize);
            }
            dos.writeBytes("\r\n");
            dos.writeBytes("--" + BOUNDARY + "--\r\n");

            file.close();

            dos.flush();

            StringBuilder stringBuilder = new StringBuilder();
            // Reading the input stream waits for the server's reply, and the line breaks are
            // dropped as the lines are joined.
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream(), "UTF-8"));
            String receivedMessage;
            while ((receivedMessage = bufferedReader.readLine()) != null) {
                stringBuilder.append(receivedMessage);
            }
            bufferedReader.close();
            dos.close();

            mResponseCode = urlConnection.getResponseCode();
            mResponseBody = stringBuilder.toString();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (urlConnection != null) {
                try {
                    // This runs on success and failure alike. A code of zero or below, such as the
                    // -1 that getResponseCode returns for a reply that is not valid HTTP, is
                    // stored as 601. If the code cannot be read at all, the earlier value stays.
                    mResponseCode = urlConnection.getResponseCode();
                    mResponseCode = mResponseCode > 0 ? mResponseCode : 601;
                } catch (IOException e) {
                    SelvasLog.e(TAG, e.getMessage());
                }
                urlConnection.disconnect();
            }
        }
        SelvasLog.i(TAG, "status code : " + mResponseCode);
        String body = mResponseBody != null ? mResponseBody : "";
        SelvasLog.i(TAG, body);
    }

    @Override
    public String path() {
        // The endpoint is built inside exec, so no path is supplied here.
        return null;
    }

    @Override
    public boolean isNotStatistics() {
        return true;
    }
}
