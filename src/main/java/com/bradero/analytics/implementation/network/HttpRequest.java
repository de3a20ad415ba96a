/*
 * Sends one HTTP call. start hands perform to the HttpRequestManager set beforehand. perform opens
 * the connection through the overridable openConnection, writes any body, requires a 2xx status
 * and passes the whole reply to onResponseReceived. Each outcome then goes to notifyListener,
 * which posts onFinish or onFailure to the main looper; a failure carries the HTTP status, or 0
 * when an exception ended the call.
 */
package com.bradero.analytics.implementation.network;

import android.os.Handler;
import android.os.Looper;

import com.bradero.analytics.implementation.util.StringUtils;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/**
 * One HTTP call, run by an HttpRequestManager; its listener is called on the main thread.
 */
public class HttpRequest {

    /**
     * Seconds; perform multiplies by 1000, so 30.0f becomes 30000 ms for both the connect and read
     * timeouts.
     */
    private static final float DEFAULT_TIMEOUT = 30.0f; // SECONDS

    private final String url;
    private final float timeout;
    private final Map<String, Object> headers;
    private String method = "GET";
    private byte[] httpBody;
    @SuppressWarnings("rawtypes")
    private HttpRequestListener listener;
    private HttpRequestManager manager;

    public HttpRequest(String url) {
        this(url, DEFAULT_TIMEOUT);
    }

    public HttpRequest(String url, float timeout) {
        this(url, timeout, null);
    }

    public HttpRequest(String url, float timeout, Map<String, Object> requestBody) {
        this(url, timeout, requestBody, null);
    }

    /**
     * A request body is sent as a JSON object in a POST.
     */
    public HttpRequest(String url, float timeout, Map<String, Object> requestBody, Map<String, Object> headers) {
        this.url = url;
        this.timeout = timeout;
        this.headers = headers;
        // Without a body the method stays GET unless setMethodPost is called.
        if (requestBody != null) {
            setMethodPost();
            setHttpBody(StringUtils.getUTF8Bytes(new JSONObject(requestBody).toString()));
        }
    }

    public HttpRequest(String url, Map<String, Object> requestBody) {
        this(url, DEFAULT_TIMEOUT, requestBody);
    }

    public void setMethodPost() {
        method = "POST";
    }

    public void setHttpBody(byte[] body) {
        httpBody = body;
    }

    public void setListener(HttpRequestListener<? extends HttpRequest> listener) {
        this.listener = listener;
    }

    public void setManager(HttpRequestManager manager) {
        this.manager = manager;
    }

    public void start() {
        // setManager must have been called before start, since the manager is used here without a
        // null check.
        manager.execute(new Runnable() {
            @Override
            public void run() {
                perform();
            }
        });
    }

    private void perform() {
        try {
            HttpURLConnection connection = openConnection(new URL(url), method, (long) (timeout * 1000), headers);
            try {
                // setDoOutput must come before getOutputStream, and the body is written before the
                // status is read, because getResponseCode sends the request.
                if (httpBody != null) {
                    connection.setDoOutput(true);
                    OutputStream output = connection.getOutputStream();
                    output.write(httpBody);
                    output.close();
                }
                int status = connection.getResponseCode();
                // Integer division keeps only the status class: 204 gives 2 and passes, while 404
                // gives 4 and fails with, for example, "HTTP 404 Not Found".
                if (status / 100 != 2) {
                    notifyListener(status, "HTTP " + status + " " + connection.getResponseMessage());
                    return;
                }
                // An exception from reading or from onResponseReceived lands in the catch below
                // and fails the call with status 0.
                onResponseReceived(readAll(connection.getInputStream()));
            } finally {
                // Runs on every path out of the inner try, including the early return for a
                // non-2xx status.
                connection.disconnect();
            }
        } catch (Exception e) {
            notifyListener(0, e.toString());
            return;
        }
        // Reached only when the reply was read and handled; the null failure info selects
        // onFinish.
        notifyListener(0, null);
    }

    private static byte[] readAll(InputStream input) throws IOException {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        try {
            for (int count; (count = input.read(buffer)) != -1; ) {
                data.write(buffer, 0, count);
            }
        } finally {
            input.close();
        }
        return data.toByteArray();
    }

    /**
     * Without failure info the request finished.
     */
    private void notifyListener(final int status, final String failureInfo) {
        // With no listener, the outcome is dropped.
        if (listener == null) {
            return;
        }
        // Posting moves the listener call off the executor thread; status and failureInfo are
        // final so that the posted runnable can capture them.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @SuppressWarnings("unchecked")
            @Override
            public void run() {
                if (failureInfo == null) {
                    listener.onFinish(HttpRequest.this);
                } else {
                    listener.onFailure(HttpRequest.this, status, failureInfo);
                }
            }
        });
    }

    protected HttpURLConnection openConnection(URL url, String method, long timeout, Map<String, Object> headers)
            throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestMethod(method);
        // The millisecond timeout is narrowed to int, the type these setters take.
        connection.setConnectTimeout((int) timeout);
        connection.setReadTimeout((int) timeout);
        if (headers != null) {
            for (Map.Entry<String, Object> header : headers.entrySet()) {
                connection.setRequestProperty(header.getKey(), String.valueOf(header.getValue()));
            }
        }
        return connection;
    }

    /**
     * Given the whole body of a successful reply before the listener is told; a failure here
     * fails the request.
     */
    protected void onResponseReceived(byte[] responseData) throws Exception {
    }
}
