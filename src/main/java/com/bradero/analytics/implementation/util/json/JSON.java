package com.bradero.analytics.implementation.util.json;

import org.json.JSONObject;

import java.util.Iterator;

/**
 * A JSON object read from a server response.
 */
public class JSON {

    private final JSONObject object;

    private JSON(JSONObject object) {
        this.object = object;
    }

    public static JSON parse(String text) throws JSONException {
        try {
            // The text must be a JSON object; an array or a bare value fails.
            return new JSON(new JSONObject(text));
        } catch (org.json.JSONException e) {
            // Wrapped in the checked exception, so every caller has to handle a bad reply.
            throw new JSONException("Can't parse JSON: " + e.getMessage(), e);
        }
    }

    public Iterator<String> keys() {
        return object.keys();
    }

    /**
     * The value when it is a JSON string, else the fallback.
     */
    public String stringForKey(String key, String fallback) {
        Object value = object.opt(key);
        // A number gives the fallback: for {"trackDelay":1}, "trackDelay" yields the fallback, not
        // "1".
        return (value instanceof String) ? (String) value : fallback;
    }

    @Override
    public String toString() {
        return object.toString();
    }
}
