/*
 * Sends one HTTP request per call to exec() and stores its status code, body and duration on the
 * object for the caller to read afterwards. Subclasses supply the URL through path(), the verb
 * through mMethod, and whether retries are allowed through isNotStatistics(). GET and DELETE carry
 * mParams in the query string, while POST and PUT send them as a JSON body. Failures are retried
 * by calling exec() again on the same object, and a JSON error object is stored as the body once
 * retries run out.
 */
package com.evraren.internal.request;

import com.evraren.api.Constants;
import com.evraren.api.SelvasString;
import com.evraren.internal.info.SelvasUserInfoClass;
import com.evraren.internal.statisticsLog.v2.SelvasStatisticsV2Log;
import com.evraren.internal.util.SelvasLog;
import com.evraren.internal.util.Util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseRequest {

    public static final String SELVAS_V1N = "v1n";
    public static final String SELVAS_GET = "GET";
    public static final String SELVAS_POST = "POST";

    public static final String SELVAS_X_PROFILE = "x-profile";
    /**
     * Shared by every request and used as both the connect and the read timeout, in milliseconds.
     */
    protected static int DEFAULT_TIMEOUT = 20000;

    protected JSONObject mParams;
    protected JSONObject mHeader;
    protected String mMethod;
    /**
     * Stays 600 until a connection reports a real status, so a request that never connected reads
     * as 600.
     */
    protected int mResponseCode = 600;
    protected String mResponseBody = null;
    protected String mAccessToken = null;
    /**
     * -1 means not yet measured, and exec() only writes it while it is still negative.
     */
    protected long mElapsedTime = -1;

    private final static String TAG = "BaseRequest";

    /**
     * One counter for both retry kinds and never reset, so unknown-host and generic failures use
     * up the same budget.
     */
    private int mRetry = 0;
    private final static long COMMON_EXCEPTION_DELAY = 500; // mill sec
    private final static long UNKNOWN_HOST_EXCEPTION_DELAY = 1; // sec

    public BaseRequest() {

    }
    public BaseRequest(final JSONObject args) {
        this.setArgs(args);
    }

    public abstract String path();
    public abstract boolean isNotStatistics();

    public void setAccessToken(String accessToken) {
        mAccessToken = accessToken;
    }

    public String method() {
        return mMethod;
    }

    public String getElapsedTime() {
        return String.valueOf(mElapsedTime);
    }

    public int getResponseCode() {
        return mResponseCode;
    }

    /**
     * Returns an empty string instead of null, for example before exec() has run.
     */
    public String getResponseBody() {
        return mResponseBody == null ? "" : mResponseBody;
    }

    /**
     * Final because the constructor calls it, and a null argument becomes an empty object so later
     * mParams.put calls need no null check.
     */
    public final void setArgs(final JSONObject args) {
        mParams = args;

        if (mParams == null) {
            mParams = new JSONObject();
        }
    }

    protected String getArgString() {
        return Util.escapeUrlString(mAccessToken, mParams);
    }

    public void exec() {
        long sTime = System.currentTimeMillis();

        HttpURLConnection conn = null;
        OutputStream os = null;
        InputStreamReader input = null;
        BufferedReader reader = null;
        // set when a retry takes over: the retry reports its own response code
        boolean isRetried = false;

        final String meth = method();
        SelvasLog.d(TAG, "[exec] meth : " + meth);

        // A JVM-wide system property, so it turns off connection reuse for every HttpURLConnection
        // in the process, not only this request.
        System.setProperty("http.keepAlive", "false");

        try {
            // Any verb other than these four leaves conn null, and the thrown exception below goes
            // down the generic retry path.
            if (meth.equals(SELVAS_GET) || meth.equals("DELETE")) {
                StringBuilder url = new StringBuilder(path());

                String args = getArgString();
                // The query part and its "?" are appended only when the argument string is
                // non-null.
                if (args != null) {
                    url.append("?");
                    url.append(args);
                }

                URL urlConn = new URL(url.toString());
                SelvasLog.d(TAG, "[exec] url : " + urlConn);

                if(Constants.getInstance().isHttps()) {
                    conn = makeHttpsConnection(urlConn);
                } else {
                    conn = makeHttpConnection(urlConn);
                }

            } else if (meth.equals(SELVAS_POST) || meth.equals("PUT")) {
                URL urlConn = new URL(path());
                SelvasLog.d(TAG, "[exec] url : " + urlConn);

                if(Constants.getInstance().isHttps()) {
                    conn = makeHttpsConnection(urlConn);
                } else {
                    conn = makeHttpConnection(urlConn);
                }

            }

            if (conn == null) {
                throw new Exception();
            }

            conn.setRequestMethod(meth.toUpperCase());
            conn.setRequestProperty("Accept-Encoding", "identity");
            conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");

            conn.setRequestProperty("accept-language", SelvasUserInfoClass.getInstance().getAcceptLanguage());
            conn.setRequestProperty("Accept", "application/json");

            // custom headers
            try {
                if (mHeader != null) {
                    Iterator<String> itrKey = mHeader.keys();

                    while (itrKey.hasNext()) {
                        String key = itrKey.next();
                        String value = mHeader.getString(key);
                        conn.setRequestProperty(key, value);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            if (meth.equals(SELVAS_POST) || meth.equals("PUT")) {
                conn.setDoOutput(true);

                if (mAccessToken != null) {
                    // Writes into mParams itself, so the token stays in the arguments for any
                    // later call on this object.
                    mParams.put("access_token", mAccessToken);
                }

                final String args = mParams.toString();
                if (args != null) {
                    // The copy is only for logging, so the token is kept out of the log while the
                    // full string is still sent.
                    JSONObject logArgs = new JSONObject(args);
                    logArgs.remove("access_token");
                    SelvasLog.d(TAG, "[exec] args : " + logArgs);

                    os = conn.getOutputStream();
                    os.write(args.getBytes("UTF-8"));
                    os.flush();
                }
            }

            final StringBuilder response = new StringBuilder();

            Map<String, List<String>> headers = conn.getHeaderFields();
            if(headers != null) {
                List<String> listDate = headers.get("Date");
                if (listDate != null) {
                    // Only the first Date value is used, and it feeds the clock offset used by the
                    // statistics log.
                    SelvasStatisticsV2Log.setServerTimeOffset(Util.getServerTime(listDate.get(0)));
                }
            }

            // HttpURLConnection throws an IOException here for error statuses such as 404 or 500,
            // so those also reach the generic retry branch below.
            input = new InputStreamReader(conn.getInputStream(), "UTF-8");
            reader = new BufferedReader(input);
            String line;

            while ((line = reader.readLine()) != null) {
                response.append(line);
            }

            mResponseCode = conn.getResponseCode();
            mResponseBody = response.toString();
        } catch (SocketTimeoutException e) {
            e.printStackTrace();
            mResponseBody = httpRequestErrorResponse(-1000);
        } catch (UnknownHostException e) {
            // Switches the shared endpoint before retrying, so the recursive exec() builds its URL
            // against the new domain from path().
            Constants.changeToELBDomain();

            mRetry++;
            SelvasLog.e(TAG, "[exec][UnknownHostException] responseCode : " + mResponseCode + ", responseBody: " + mResponseBody, e);

            // Retries happen only while mRetry stays below 10 and isNotStatistics() is true, with
            // a fixed one-second pause between tries.
            if(mRetry < 10 && isNotStatistics()) {
                try {
                    TimeUnit.SECONDS.sleep(UNKNOWN_HOST_EXCEPTION_DELAY);
                } catch (InterruptedException iex) {

                }

                isRetried = true;
                exec();
                // Returning from the catch still runs the finally block, and because of the early
                // return the end-of-method timing and logging happen only in the innermost call.
                return;
            } else {
                mResponseBody = httpRequestErrorResponse(-1001);
            }
        } catch (Exception e) {
            SelvasLog.e(TAG, "[exec][Exception] responseCode : " + mResponseCode + ", responseBody: " + mResponseBody, e);

            mRetry++;
            // The delay grows with the shared counter, giving 500, 1000 and 1500 ms, and there is
            // no retry once mRetry reaches 4.
            if(mRetry < 4 && isNotStatistics()) {
                try {
                    long delay = mRetry * COMMON_EXCEPTION_DELAY;
                    TimeUnit.MILLISECONDS.sleep(delay);
                } catch (InterruptedException iex) {

                }

                isRetried = true;
                exec();
                return;
            } else {
                // Used when retries are exhausted or not allowed, and unlike the two branches
                // above it keeps 600 as the error value.
                mResponseBody = httpRequestErrorResponse(600);
            }
        } finally {
            Util.close(os);
            Util.close(input);
            Util.close(reader);

            if (conn != null) {
                try {
                    // After a retry, the nested call has already stored its own status, so reading
                    // this failed connection would overwrite it. Any exception thrown while
                    // reading the status is ignored.
                    mResponseCode = isRetried ? mResponseCode : conn.getResponseCode();
                } catch (Exception e) {

                }

                conn.disconnect();
            }
        }

        // Set once per object, so the value measures only the last attempt: it is timed from that
        // attempt's own start.
        if (mElapsedTime < 0) {
            mElapsedTime = System.currentTimeMillis() - sTime;
        }

        SelvasLog.i(TAG, "[exec] mResponseCode : " + mResponseCode);
        SelvasLog.i(TAG, "[exec] mResponseBody : " + mResponseBody);
        SelvasLog.i(TAG, "[exec] mElapsedTime : " + mElapsedTime);
    }

    /**
     * The error code is put in the JSON body, while mResponseCode still comes from the connection
     * or keeps its previous value. Returns null if building the JSON fails.
     */
    private String httpRequestErrorResponse(int errorCode) {
        try {
            JSONObject responseJson = new JSONObject();
            responseJson.put("error", errorCode);
            responseJson.put("result", SelvasString.getString(13));
            responseJson.put("exception", true);

            return responseJson.toString();
        } catch (JSONException e) {
        }

        return null;
    }

    /**
     * The result of openConnection() is cast, so it relies on the URL using https. Connect and
     * read share DEFAULT_TIMEOUT, and caching is turned off.
     */
    private HttpsURLConnection makeHttpsConnection(final URL url) throws IOException {
        if (url == null) {
            return null;
        }

        HttpsURLConnection conn = (HttpsURLConnection)url.openConnection();
        conn.setConnectTimeout(DEFAULT_TIMEOUT);
        conn.setReadTimeout(DEFAULT_TIMEOUT);
        conn.setRequestProperty("Charset", "UTF-8");
        conn.setDoInput(true);
        conn.setUseCaches(false);

        return conn;
    }

    /**
     * Same setup as makeHttpsConnection but with no cast, and it is chosen when Constants reports
     * that HTTPS is off.
     */
    private HttpURLConnection makeHttpConnection(final URL url) throws IOException {
        if (url == null) {
            return null;
        }

        HttpURLConnection conn = (HttpURLConnection)url.openConnection();
        conn.setConnectTimeout(DEFAULT_TIMEOUT);
        conn.setReadTimeout(DEFAULT_TIMEOUT);
        conn.setRequestProperty("Charset", "UTF-8");
        conn.setDoInput(true);
        conn.setUseCaches(false);

        return conn;
    }
}
