/*
 * Stand-in for the game's server, which is not rebuilt: HTTPS on this machine, with the
 * self-signed certificate stubs/localhost.p12 (localhost and logs.example). It answers each
 * endpoint that the SDK calls with JSON computed from the request ({"error":1000,...} on
 * success) and keeps every request it received, so that tests can read them. Payment is not
 * rebuilt either: an order is paid only when the caller marks it so.
 */
package com.evraren.stubs;

import com.evraren.api.Constants.ApiURL;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GameServer {

    public static final String KEYSTORE = "stubs/localhost.p12";
    public static final String LOG_UPLOAD_PATH = "/activities/upload";
    private static final char[] PASSWORD = "evraren".toCharArray();

    /** One request as it arrived. */
    public static class Received {
        public final String method;
        public final String path;
        public final Map<String, String> query;
        public final Map<String, String> headers;
        public final byte[] body;

        Received(String method, String path, Map<String, String> query, Map<String, String> headers, byte[] body) {
            this.method = method;
            this.path = path;
            this.query = query;
            this.headers = headers;
            this.body = body;
        }

        public String bodyText() {
            return new String(body, StandardCharsets.UTF_8);
        }

        /** The JSON body, or the query as JSON when the body is empty. */
        public JSONObject json() throws JSONException {
            return body.length > 0 ? new JSONObject(bodyText()) : new JSONObject(query);
        }
    }

    private final HttpsServer mServer;
    private final List<Received> mReceived = Collections.synchronizedList(new ArrayList<Received>());
    private final Map<String, String> mUsers = new HashMap<String, String>();
    private final Map<String, String> mProfileImages = new HashMap<String, String>();
    private int mImageCount = 0;
    private final Set<String> mPaidOrders = new HashSet<String>();
    private final List<String> mReceipts = new ArrayList<String>();
    private String mChatDomain = "localhost";
    private int mChatPort = 5222;
    private int mTransactionCount = 0;

    /** Port 0 takes a free one. */
    public GameServer(int port) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(KEYSTORE)) {
            keyStore.load(in, PASSWORD);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, PASSWORD);
        SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(keyManagers.getKeyManagers(), null, null);

        mServer = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        mServer.setHttpsConfigurator(new HttpsConfigurator(sslContext));
        mServer.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                serve(exchange);
            }
        });
        mServer.start();
    }

    public String getUrl() {
        return "https://localhost:" + mServer.getAddress().getPort();
    }

    public void stop() {
        mServer.stop(0);
    }

    /** Every request received for the path, oldest first. */
    public List<Received> getReceived(String path) {
        List<Received> found = new ArrayList<Received>();
        synchronized (mReceived) {
            for (Received received : mReceived) {
                if (received.path.equals(path)) {
                    found.add(received);
                }
            }
        }
        return found;
    }

    /** The chat server that GET_TIMELINE_DOMAIN names. */
    public void setChatServer(String domain, int port) {
        mChatDomain = domain;
        mChatPort = port;
    }

    /** A signed-in user: requests that carry this access token are that user's. */
    public synchronized void addUser(String accessToken, String userId) {
        mUsers.put(accessToken, userId);
    }

    /** What the payment service would do once the order's buyer has paid. */
    public synchronized void markPaid(String outTradeId) {
        mPaidOrders.add(outTradeId);
    }

    private void serve(HttpExchange exchange) throws IOException {
        try {
            respond(exchange);
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    private void respond(HttpExchange exchange) throws IOException, JSONException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
        Map<String, String> headers = new LinkedHashMap<String, String>();
        for (Map.Entry<String, List<String>> header : exchange.getRequestHeaders().entrySet()) {
            headers.put(header.getKey().toLowerCase(), header.getValue().get(0));
        }
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        InputStream in = exchange.getRequestBody();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            body.write(buffer, 0, n);
        }
        Received received = new Received(exchange.getRequestMethod(), path, query, headers, body.toByteArray());
        mReceived.add(received);

        int status = 200;
        String contentType = "application/json; charset=UTF-8";
        String answer;
        try {
            answer = answer(received);
        } catch (Exception e) {
            answer = null;
        }
        if (answer == null) {
            status = 404;
            answer = new JSONObject().put("error", 404).put("result", "no such endpoint").toString();
        } else if (answer.startsWith("<")) {
            contentType = "text/html; charset=UTF-8";
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    /** The answer's body for a request, or null for a path that the server does not know. */
    private synchronized String answer(Received request) throws Exception {
        String path = request.path;
        switch (path) {
            case LOG_UPLOAD_PATH:
                return ok(multipartValue(request, "logs", false));
            case ApiURL.GET_TIMELINE_DOMAIN:
                return new JSONObject().put("error", 1000).put("domain", mChatDomain).put("port", mChatPort).toString();
            case ApiURL.REGISTER_PUSH_ID: {
                JSONObject registered = new JSONObject(request.query);
                return ok(registered.optString("push_id").isEmpty() || !registered.has("udid") ? null : registered);
            }
            case ApiURL.TRANSACTION_URL:
                return ok("t" + System.currentTimeMillis() + "_" + (++mTransactionCount));
            case ApiURL.FINISH_TRANSACTION_URL:
                return ok(request.json().getJSONArray("transaction_ids"));
            case ApiURL.REGISTER_RECEIPT_URL:
                mReceipts.add(request.json().getString("receiptData"));
                return ok(mReceipts.size());
            case ApiURL.GET_RECEIPTS_URL:
                return ok(new JSONArray(mReceipts));
            case ApiURL.STATISTICS_URL:
                return ok(request.json().optString("kind"));
            case ApiURL.LOCAL_USER_URL: {
                String userId = mUsers.get(request.query.get("access_token"));
                if (userId == null) {
                    return new JSONObject().put("error", 401).put("result", "invalid access token").toString();
                }
                String image = mProfileImages.containsKey(userId) ? mProfileImages.get(userId) : "";
                return ok(new JSONObject().put("user_id", userId).put("profile_image", image));
            }
            case ApiURL.PROFILE_IMAGE_URL: {
                String userId = mUsers.get(multipartValue(request, "access_token", false));
                String file = multipartValue(request, "fileData", true);
                if (userId == null || file == null) {
                    return new JSONObject().put("error", 401).put("result", "invalid upload").toString();
                }
                String name = userId + "_" + (mImageCount++);
                String url = getUrl() + "/images/" + name;
                mProfileImages.put(userId, url);
                return ok(new JSONObject().put("profile_image", url));
            }
            case ApiURL.ALIPAY_PAGE_URL:
                return "<html><body><p>" + request.query.get("product_id") + " " + request.query.get("fee")
                        + "</p><button onclick=\"alipay.callback(); alipay.complete()\">Pay</button></body></html>";
            case ApiURL.ALIPAY_RECEIPT_URL:
                return ok(mPaidOrders.contains(request.query.get("order_id")));
            default:
                return path.startsWith(ApiURL.PAGE_URL) ? "<html><body>" + path.substring(ApiURL.PAGE_URL.length()) + "</body></html>" : null;
        }
    }

    private static String ok(Object result) throws JSONException {
        return new JSONObject().put("error", result == null ? 902 : 1000).put("result", result == null ? JSONObject.NULL : result).toString();
    }

    /**
     * The named part of a multipart body: its value, or with isFile the content of the part that
     * has a filename; bytes are read as ISO-8859-1 characters.
     */
    private static String multipartValue(Received request, String name, boolean isFile) {
        String contentType = request.headers.get("content-type");
        if (contentType == null || !contentType.contains("boundary=")) {
            return null;
        }
        String delimiter = "--" + contentType.substring(contentType.indexOf("boundary=") + 9);
        String body = new String(request.body, StandardCharsets.ISO_8859_1);
        for (String part : body.split(delimiter)) {
            int headerEnd = part.indexOf("\r\n\r\n");
            if (headerEnd < 0) {
                continue;
            }
            String header = part.substring(0, headerEnd);
            if (header.contains("name=\"" + name + "\"") && header.contains("filename=") == isFile) {
                return part.substring(headerEnd + 4, part.length() - 2);
            }
        }
        return null;
    }

    private static Map<String, String> parseQuery(String rawQuery) throws IOException {
        Map<String, String> query = new LinkedHashMap<String, String>();
        if (rawQuery == null || rawQuery.isEmpty()) {
            return query;
        }
        for (String pair : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            query.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return query;
    }
}
