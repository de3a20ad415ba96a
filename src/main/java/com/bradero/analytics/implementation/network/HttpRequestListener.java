package com.bradero.analytics.implementation.network;

/**
 * Told how a request ended; called on the main thread.
 */
public interface HttpRequestListener<T> {

    void onFinish(T request);

    /**
     * status is the HTTP code, or 0 when the call failed without a reply.
     */
    void onFailure(T request, int status, String info);

    void onCancel(T request);
}
