/*
 * Stand-in for part of the Pridatra driver SDK, whose core is not served: its logger, with the
 * static calls and the public no-argument constructor that the first commit's files use.
 */
package com.pridatra.internal;

/**
 * Writes through android.util.Log. A null message is logged as "null" instead of failing, since
 * callers pass exception messages, which may be null.
 */
public class Log {

    public Log() {
    }

    public static void debug(String tag, String message) {
        android.util.Log.d(tag, text(message));
    }

    public static void info(String tag, String message) {
        android.util.Log.i(tag, text(message));
    }

    public static void warn(String tag, String message) {
        android.util.Log.w(tag, text(message));
    }

    public static void exception(String tag, String message) {
        android.util.Log.e(tag, text(message));
    }

    private static String text(String message) {
        return message == null ? "null" : message;
    }
}
