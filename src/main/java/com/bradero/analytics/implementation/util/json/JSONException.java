package com.bradero.analytics.implementation.util.json;

/**
 * Thrown when a text is not the JSON that was expected.
 */
public class JSONException extends Exception {

    /**
     * Checked, so every parse caller must deal with it.
     */
    public JSONException(String message, Throwable cause) {
        super(message, cause);
    }
}
