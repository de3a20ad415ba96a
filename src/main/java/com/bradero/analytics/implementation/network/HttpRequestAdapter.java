package com.bradero.analytics.implementation.network;

/**
 * Adaptor dla obstugi funkcji HttpRequestListener, dla ktorych implementacja funkcji
 * nie jest wymagana.
 *
 */
public class HttpRequestAdapter<T> implements HttpRequestListener<T> {

    /**
     * Every callback is a no-op, so subclasses override only the events they care about.
     */
    @Override
    public void onFinish(T response) {
    }

    @Override
    public void onFailure(T response, int statusCode, String errorContent) {
    }

    @Override
    public void onCancel(T task) {
    }
}
