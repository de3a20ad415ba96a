/*
 * Sends HTTP requests with JSON "Content-type" and "Accept" headers and parses the response body
 * into a JSON object. The constructors only forward to HttpRequest. The parsed result is stored in
 * responseJson when the onResponseReceived hook runs, and callers read it afterwards through
 * getResponseJson.
 */
package com.bradero.analytics.implementation.network;

import com.bradero.analytics.implementation.util.json.JSON;
import com.bradero.analytics.implementation.util.json.JSONException;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

public class HttpJSonRequest extends HttpRequest {

    /**
     * Stays null until a response has been parsed. If parsing fails, it keeps its previous value,
     * because it is assigned only after readJsonData returns.
     */
    private JSON responseJson;

    public HttpJSonRequest(String url) {
        super(url);
    }

    public HttpJSonRequest(String url, float timeout) {
        super(url, timeout);
    }

    public HttpJSonRequest(String url, float timeout, Map<String, Object> requestBody) {
        super(url, timeout, requestBody);
    }

    public HttpJSonRequest(
            String url,
            float timeout,
            Map<String, Object> requestBody,
            Map<String, Object> headers
    ) {
        super(url, timeout, requestBody, headers);
    }

    public HttpJSonRequest(String url, Map<String, Object> requestBody) {
        super(url, requestBody);
    }

    private JSON readJsonData(byte[] bytes)
            throws UnsupportedEncodingException, JSONException {
        // Decodes the bytes as UTF-8 in every case; nothing here checks a charset sent by the
        // server.
        final String text = new String(bytes, "utf-8");
        return JSON.parse(text);
    }

    public JSON getResponseJson() {
        return responseJson;
    }

    /**
     * Żeby można było skorzystać z dekodowania przekazanej tablicy bajtów do obiektu JSON.
     *
     * @param responseData
     */
    @Override
    protected void onResponseReceived(byte[] responseData) throws Exception {
        // A JSONException or an encoding exception propagates out of this hook.
        responseJson = readJsonData(responseData);
    }

    @Override
    protected HttpURLConnection openConnection(
            URL url,
            String method,
            long timeout,
            Map<String, Object> headers
    ) throws IOException {
        HttpURLConnection httpURLConnection = super.openConnection(url, method, timeout, headers);
        // Set after super.openConnection returns, so a header of the same name set there is
        // replaced by setRequestProperty.
        httpURLConnection.setRequestProperty("Content-type", "application/json");
        httpURLConnection.setRequestProperty("Accept", "application/json");

        return httpURLConnection;
    }
}
