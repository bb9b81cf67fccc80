/*
 * Uploads a local file to the URL given at construction, as a multipart form that holds an access
 * token and the file's bytes. The constructor stores the arguments, the upper-cased method, the
 * target URL and the file path, and presets mResponseCode to 600. exec sends only for the two POST
 * method names and otherwise leaves that preset untouched. After a send, the status and reply text
 * end up in mResponseCode and mResponseBody, with codes of zero or below turned into 601.
 */
package com.evraren.internal.request;

import com.evraren.internal.info.SelvasAppInfoClass;
import com.evraren.internal.info.SelvasUserInfoClass;
import com.evraren.internal.util.SelvasLog;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

public class FileRequest extends BaseRequest {
    private static final String TAG = "ByteRequest";
    private String mFilePath;
    private String mPath;
    private static final String BOUNDARY = "----WebKitFormBoundaryZ8t9fGQYvBh8qFYB";
    protected static final String ContentType = "multipart/form-data;boundary=" + BOUNDARY;

    /**
     * path must be a full https URL, because exec passes it straight to new URL and casts the
     * connection to HttpsURLConnection. A null method throws here because it is upper-cased.
     */
    public FileRequest(String path, String method, JSONObject args, String filePath) {
        setArgs(args);
        mMethod = method.toUpperCase();
        mPath = path;
        mFilePath = filePath;
        mResponseCode = 600;
    }

    @Override
    public String path() {
        return mPath;
    }

    @Override
    public void exec() {
        SelvasLog.i(TAG, "exec");
        String method = method();
        HttpsURLConnection urlConnection = null;
        try {
            // Both method names send the same POST request. Any other method reaches finally with
            // no connection, so mResponseCode keeps its preset 600.
            if (method.equals(SELVAS_POST) || method.equals("POST_UX")) {
                URL url = new URL(path());
                // Touch the app info singleton so it is initialised before the upload.
                SelvasAppInfoClass.getInstance();
                urlConnection = (HttpsURLConnection) url.openConnection();
                if (urlConnection != null) {
                    urlConnection.setRequestProperty("Connection", "Keep-Alive");
                    urlConnection.setRequestProperty(SELVAS_X_PROFILE, SELVAS_V1N);
                    urlConnection.setRequestProperty("Content-Type", ContentType);
                    urlConnection.setRequestMethod(SELVAS_POST);
                    urlConnection.setDoOutput(true);
                    urlConnection.setDoInput(true);
                    urlConnection.setUseCaches(false);
                    urlConnection.setConnectTimeout(DEFAULT_TIMEOUT);
                    urlConnection.setReadTimeout(DEFAULT_TIMEOUT);
                    // A missing file throws here; the exception is printed below, and finally
                    // still runs on the connection that was already opened.
                    FileInputStream file = new FileInputStream(mFilePath);

                    final DataOutputStream dos = new DataOutputStream(urlConnection.getOutputStream());

                    int maxSize = 1024;
                    // available() gives the bytes readable without blocking, which caps each chunk
                    // at 1024; if it reports the bytes remaining in a 3000-byte file, the writes
                    // are 1024, 1024 and 952.
                    int bufferSize = Math.min(file.available(), maxSize);
                    byte[] buffer = new byte[bufferSize];

                    dos.writeBytes("--" + BOUNDARY + "\r\n");
                    // Whatever token the user info singleton holds when exec runs is the one sent.
                    dos.writeBytes("Content-Disposition: form-data; name=\"access_token\"\r\n\r\n"
                            + SelvasUserInfoClass.getInstance().getAccessToken());
                    dos.writeBytes("\r\n");
                    dos.writeBytes("--" + BOUNDARY + "\r\n");
                    SelvasLog.e(TAG, "path:" + mFilePath);
                    // The filename field carries mFilePath exactly as given, directory part
                    // included.
                    dos.writeBytes("Content-Disposition: form-data; name=\"fileData\";filename=\"" + mFilePath + "\"\r\n");
                    dos.writeBytes("\r\n");

                    int length = file.read(buffer, 0, bufferSize);
                    // The loop ends once a read returns 0 or less, which includes the case where
                    // available() reports 0 and the read is asked for no bytes.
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
                    BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream(), "UTF-8"));
                    String receivedMessage;
                    while ((receivedMessage = bufferedReader.readLine()) != null) {
                        stringBuilder.append(receivedMessage);
                    }
                    bufferedReader.close();
                    dos.close();

                    // The reply lines are joined without separators before the code and body are
                    // stored.
                    mResponseCode = urlConnection.getResponseCode();
                    mResponseBody = stringBuilder.toString();
                } else {
                    SelvasLog.e(TAG, "HttpConnection object is null!");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (urlConnection != null) {
                try {
                    // As in the success path, a code of zero or below becomes 601; if reading the
                    // code throws, the last stored value, possibly the preset 600, stays.
                    mResponseCode = urlConnection.getResponseCode();
                    mResponseCode = mResponseCode > 0 ? mResponseCode : 601;
                } catch (IOException e) {
                    SelvasLog.e(TAG, e.getMessage());
                }
                urlConnection.disconnect();
            }
        }
    }

    @Override
    public boolean isNotStatistics() {
        return true;
    }
}
