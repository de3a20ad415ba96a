package com.bradero.analytics.implementation.network;

/**
 * What ServerAPI builds for a server call: its URL, method and body.
 */
public class URLRequest {

    private final String url;
    /**
     * GET until setHTTPMethod; the body stays null unless set.
     */
    private String method = "GET";
    private byte[] body;

    public URLRequest(String url) {
        this.url = url;
    }

    public String getAbsoluteURL() {
        return url;
    }

    public void setHTTPMethod(String method) {
        this.method = method;
    }

    public void setHTTPBody(byte[] body) {
        this.body = body;
    }

    /**
     * Returns the stored array itself, not a copy.
     */
    public byte[] getHTTPBody() {
        return body;
    }
}
