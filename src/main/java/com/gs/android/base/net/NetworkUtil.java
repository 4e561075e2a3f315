/*
 * Sends form requests to the GS server on a cached thread pool and delivers each result on the
 * main thread. execute encodes params, opens an HttpURLConnection as a GET or POST, reads the body
 * from the input or error stream, and parses it into a map with Gson. It then posts exactly one
 * callback: success for HTTP 200 with a parsed JSON object, failure for everything else, including
 * exceptions.
 */
package com.gs.android.base.net;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.gs.android.base.net.model.BasicHttpCallback;
import com.gs.android.base.utils.LogUtils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * HTTP requests to the GS server: made off the main thread, answered on it.
 */
public class NetworkUtil {
    private static final String TAG = "NetworkUtil";
    /**
     * A cached pool gives each request an idle thread, or a new one if none is idle, so requests
     * do not wait for each other.
     */
    private static final ExecutorService executor = Executors.newCachedThreadPool();

    /**
     * Sends params as a form, in the query when isGet is true and in a POST body otherwise.
     */
    public static void execute(final String host, final String path, final Map<String, String> params, final boolean isGet, final BasicHttpCallback callback) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // Stays -1 when the request fails before any status is read.
                int code = -1;
                String message;
                Map<String, Object> responseMap = null;
                try {
                    // Uri.Builder URL-encodes each pair. For example, role_id r1 and role_name
                    // Tang become role_id=r1&role_name=Tang, in the HashMap's iteration order.
                    Uri.Builder form = new Uri.Builder();
                    for (Map.Entry<String, String> param : params.entrySet()) {
                        form.appendQueryParameter(param.getKey(), param.getValue());
                    }
                    String query = form.build().getEncodedQuery();
                    // With no params the encoded query is null, so it becomes "".
                    query = query == null ? "" : query;
                    // A GET always appends "?" plus the query, even when the query is empty.
                    HttpURLConnection connection = (HttpURLConnection) new URL(host + path + (isGet ? "?" + query : "")).openConnection();
                    // Both the connect and read timeouts are 10 seconds.
                    connection.setConnectTimeout(10000);
                    connection.setReadTimeout(10000);
                    if (!isGet) {
                        // setDoOutput makes HttpURLConnection send a POST.
                        connection.setDoOutput(true);
                        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                        try (OutputStream out = connection.getOutputStream()) {
                            out.write(query.getBytes(StandardCharsets.UTF_8));
                        }
                    }
                    code = connection.getResponseCode();
                    message = connection.getResponseMessage();
                    // Statuses 400 and above have their body on the error stream, which can be
                    // null.
                    InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
                    if (in != null) {
                        ByteArrayOutputStream body = new ByteArrayOutputStream();
                        in.transferTo(body);
                        in.close();
                        // Numbers in the map come back as Doubles. An empty body parses to null,
                        // so a 200 with no body is reported as a failure with code 200.
                        responseMap = new Gson().fromJson(body.toString("UTF-8"), new TypeToken<Map<String, Object>>() {
                        }.getType());
                    }
                } catch (Exception e) {
                    LogUtils.e(TAG, path + " failed: " + e);
                    // Replaces the HTTP message read earlier. So a 200 with a body that is not a
                    // JSON object fails with code 200 and the parse error's message, and a null
                    // exception message becomes "null".
                    message = String.valueOf(e.getMessage());
                }
                // Succeeds only on exactly 200 with a map; 201 or 204 are failures.
                final boolean success = code == HttpURLConnection.HTTP_OK && responseMap != null;
                final int resultCode = code;
                final String resultMessage = message;
                final Map<String, Object> result = responseMap;
                // Posted to the main looper so callbacks can touch dialogs and views.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (success) {
                            callback.onRequestSuccess(result);
                        } else {
                            callback.onRequestFailed(resultCode, resultMessage, result);
                        }
                    }
                });
            }
        });
    }
}
