/*
 * Static logger that writes formatted messages through android.util.Log.println. Each level method
 * (d, e, i, w) calls log, which writes a message only when its level passes the global level check
 * and its tag's bit is set in a shared int mask. logHelper then formats the message and tags it
 * with "GH/" plus the thread name. The mask starts at zero, so log drops every message until
 * setTagEnabled or setTagMask sets bits.
 */
package com.bradero.analytics.implementation.util;

/**
 * Rozszerzona wersja loggera systemowego Androida.
 *
 */
@SuppressWarnings("unused")
public class Log {

    /**
     * The declaration order matters because shouldLogLevel compares ordinals. Crit and Error both
     * map to Android's ERROR priority.
     */
    public enum LogLevel {
        Crit(android.util.Log.ERROR),
        Error(android.util.Log.ERROR),
        Warn(android.util.Log.WARN),
        Info(android.util.Log.INFO),
        Debug(android.util.Log.DEBUG),
        None(-1);

        private int androidLogPriority;

        LogLevel(int androidLogPriority) {
            this.androidLogPriority = androidLogPriority;
        }

        /**
         * Zwraca priorytet Androida odpowiadajacy danemu enum'owi.
         */
        public int getAndroidLogPriority() {
            return androidLogPriority;
        }
    }

    private static final String TAG = "GH";
    /**
     * Info is the default level, so Debug messages are dropped until the level is changed.
     */
    private static LogLevel logLevel = LogLevel.Info;
    private static int logTag = 0;

    private Log() {
    }

    public static void d(int tag, String format, Object... args) {
        log(LogLevel.Debug, tag, format, args);
    }

    public static void d(boolean isDebug, int tag, String format, Object... args) {
        if (isDebug) d(tag, format, args);
    }

    public static void e(int tag, String format, Object... args) {
        log(LogLevel.Error, tag, format, args);
    }

    public static void e(boolean isError, int tag, String format, Object... args) {
        if (isError) e(tag, format, args);
    }

    /**
     * Zwraca aktualny poziom logowania.
     */
    public static LogLevel getLogLevel() {
        return logLevel;
    }

    /**
     * Generuje hierarchie wywołań.
     */
    public static String getStackTrace() {
        // Joins the frames with newlines and adds no trailing newline. Returns null if reading the
        // stack throws.
        try {
            StackTraceElement[] currentThreadStackTrace = Thread.currentThread().getStackTrace();
            if (currentThreadStackTrace != null) {
                StringBuilder sb = new StringBuilder();
                for (int i = 0; i < currentThreadStackTrace.length; ++i) {
                    sb.append(currentThreadStackTrace[i]);
                    if (i < currentThreadStackTrace.length - 1) sb.append("\n");
                }
                return sb.toString();
            }
        } catch (Exception e) {
        }
        return null;
    }

    public static void i(int tag, String format, Object... args) {
        log(LogLevel.Info, tag, format, args);
    }

    public static void i(boolean isInfo, int tag, String format, Object... args) {
        if (isInfo) i(tag, format, args);
    }

    /**
     * Loguje komunikat, jeśli poziom i tag są aktywne.
     */
    private static void log(LogLevel logLevel, int tag, String format, Object... args) {
        // A null format is logged as the literal "null", and any args are ignored.
        if (shouldLogLevel(logLevel) && shouldLogTag(tag)) {
            if (format != null) {
                logHelper(logLevel, format, args);
            } else {
                logHelper(logLevel, "null");
            }
        }
    }

    public static void logAssertion(String format, Object... args) {
        logCrit(format, args);
    }

    public static void logCrit(String format, Object... args) {
        // Java uses only the low 5 bits of an int shift count, so tag 0xff tests 1 << 31. Critical
        // messages therefore appear only when bit 31 of the mask is set.
        log(LogLevel.Crit, 0xff, format, args);
    }

    /**
     * @param tag
     * @param e   Wyjątek do zalogowania.
     */
    public static void logException(int tag, Throwable e) {
        if (e != null) {
            // This overload forwards to logException(Throwable, ...), which logs with tag 0xff, so
            // the tag argument is used only when e is null.
            logException(e, "%s is thrown: %s", e.getClass().getName(), e.getMessage());
        } else {
            e(tag, "Exception is thrown");
        }
    }

    /**
     * @param e      Wyjątek do zalogowania.
     * @param format
     * @param args
     */
    public static void logException(Throwable e, String format, Object... args) {
        e(0xff, format, args);
        // The stack trace depends only on the level check, not on the tag mask, so it can print
        // even when the e() line above was filtered out by tag.
        if (shouldLogLevel(LogLevel.Error) && e != null) e.printStackTrace();
    }

    /**
     * Wykonuje WŁAŚCIWE logowanie.
     */
    private static void logHelper(LogLevel logLevel, String format, Object... args) {
        int priority = logLevel.getAndroidLogPriority();
        final String message = StringUtils.tryFormatString(format, args);
        // On the main thread, for example, this gives the tag "GH/main".
        String tag = TAG + "/" + Thread.currentThread().getName();
        android.util.Log.println(priority, tag, message);
    }

    /**
     * Ustawia aktualny poziom logowania.
     */
    public static void setLogLevel(LogLevel level) {
        logLevel = level;
        // Calls logHelper directly, skipping the level and tag checks, so the new level is always
        // announced.
        logHelper(LogLevel.Info, "Log level: %s", logLevel.toString());
    }


    /**
     * Włącza lub wyłącza tag w masce flag.
     */
    public static void setTagEnabled(int tag, boolean enabled) {
        // The same 5-bit shift rule applies here: tag 33 toggles bit 1, the same bit as tag 1.
        if (enabled) logTag |= 1 << tag;
        else logTag &= ~(1 << tag);
    }

    /**
     * Ustawia maskę aktywnego logowania.
     */
    public static void setTagMask(int tagMask) {
        logTag = tagMask;
    }

    /**
     * Sprawdza czy dany log powinien trafić do systemu.
     */
    private static boolean shouldLogLevel(LogLevel logLevel) {
        // For example, with the current level Info (ordinal 3), Warn (ordinal 2) passes and Debug
        // (ordinal 4) is rejected.
        return logLevel.ordinal() <= Log.logLevel.ordinal();
    }

    /**
     * Sprawdza czy dany tag jest aktywny.
     */
    private static boolean shouldLogTag(int tag) {
        return (logTag & 1 << tag) != 0;
    }


    public static void w(int tag, String format, Object... args) {
        log(LogLevel.Warn, tag, format, args);
    }

    public static void w(boolean isWarning, int tag, String format, Object... args) {
        if (isWarning) w(tag, format, args);
    }

}
