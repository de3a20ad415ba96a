package com.bradero.analytics.implementation.util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.IllegalFormatException;
import java.util.Map;

public class StringUtils {

    private static final String UTF8 = "UTF-8";

    /**
     * String.format that gives back the format text itself when Java rejects the format or its
     * arguments.
     */
    public static String tryFormatString(String format, Object... args) {
        try {
            return String.format(format, args);
        } catch (IllegalFormatException e) {
            // "%d" with "x" gives back "%d" rather than throwing.
            return format;
        }
    }

    /**
     * A value as a log line shows it: quoted text, so empty text can be seen, or null.
     */
    public static String arg(Object value) {
        // "" shows as '' and null as null, so the two can be told apart.
        return (value != null) ? "'" + value + "'" : "null";
    }

    /**
     * key=value pairs joined by '&amp;'; with encode set, keys and values are URL-encoded as UTF-8.
     */
    public static String encodeURLParams(Map<String, Object> params, boolean encode) {
        StringBuilder result = new StringBuilder();
        for (Map.Entry<String, Object> e : params.entrySet()) {
            // '&' goes only between pairs; their order follows the map's iteration order.
            if (result.length() > 0) result.append('&');
            String key = e.getKey();
            // A null value becomes the text "null".
            String value = String.valueOf(e.getValue());
            result.append(encode ? encodeURL(key) : key).append('=').append(encode ? encodeURL(value) : value);
        }
        return result.toString();
    }

    private static String encodeURL(String text) {
        try {
            // Form encoding: "a b&c" becomes "a+b%26c".
            return URLEncoder.encode(text, UTF8);
        } catch (UnsupportedEncodingException e) {
            // Every Java platform supports UTF-8, so this is not expected to be reached.
            throw new IllegalStateException(e);
        }
    }

    public static byte[] getUTF8Bytes(String text) {
        return text.getBytes(Charset.forName(UTF8));
    }
}
