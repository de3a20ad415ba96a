package com.bradero.analytics.implementation.util;

import java.util.ArrayList;
import java.util.List;

/**
 * Checks that only report a failure through the log; the code goes on after a failed check.
 */
public class Debug {

    private static final int TAG = 0;

    public static void assertion(boolean condition) {
        assertion(condition, "condition is false");
    }

    public static void assertion(boolean condition, String message) {
        if (!condition) {
            Log.logAssertion("Assertion failed: %s", message);
        }
    }

    public static void assertTrue(boolean condition) {
        assertion(condition, "expected true");
    }

    public static void assertFalse(boolean condition) {
        assertion(!condition, "expected false");
    }

    public static void assertNotNull(Object object, String name) {
        assertion(object != null, "'" + name + "' is null");
    }

    /**
     * Hands a named event and its key/value pairs to the log at debug level.
     */
    public static void dispatchDebugEvent(String name, Object... keysAndValues) {
        StringBuilder pairs = new StringBuilder();
        // Walks the arguments in pairs; an odd trailing key is dropped: ("a", 1, "b") logs "
        // a='1'".
        for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
            pairs.append(' ').append(keysAndValues[i]).append('=').append(StringUtils.arg(keysAndValues[i + 1]));
        }
        Log.d(TAG, "Debug event '%s':%s", name, pairs);
    }

    /**
     * A copy, so that what is reported keeps the list as it was at the call.
     */
    public static <T> List<T> debugCopyList(List<T> list) {
        // A shallow copy: the items are shared, and only the list order and membership are frozen.
        return new ArrayList<T>(list);
    }
}
