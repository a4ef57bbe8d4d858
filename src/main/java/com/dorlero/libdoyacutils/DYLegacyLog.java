package com.dorlero.libdoyacutils;

import android.util.Log;

/**
 * Static logging for Java callers. Like DYLog, each message is prefixed with the caller's stack
 * frame.
 */
public class DYLegacyLog {

    public static void v(String tag, String message) {
        Log.v(tag, buildLogString(message));
    }

    public static void v(String tag, String message, Throwable e) {
        Log.v(tag, buildLogString(message), e);
    }

    public static void d(String tag, String message) {
        Log.d(tag, buildLogString(message));
    }

    public static void d(String tag, String message, Throwable e) {
        Log.d(tag, buildLogString(message), e);
    }

    public static void i(String tag, String message) {
        Log.i(tag, buildLogString(message));
    }

    public static void i(String tag, String message, Throwable e) {
        Log.i(tag, buildLogString(message), e);
    }

    public static void w(String tag, String message) {
        Log.w(tag, buildLogString(message));
    }

    public static void w(String tag, String message, Throwable e) {
        Log.w(tag, buildLogString(message), e);
    }

    public static void e(String tag, String message) {
        Log.e(tag, buildLogString(message));
    }

    public static void e(String tag, String message, Throwable e) {
        Log.e(tag, buildLogString(message), e);
    }

    /**
     * The logged text is the throwable's message (or only the caller prefix when it has none).
     */
    public static void e(String tag, Throwable e) {
        Log.e(tag, buildLogString(e == null ? null : e.getMessage()), e);
    }

    // Prefixes the message with the first stack frame outside this class. A null message (e.g.
    // from getMessage()) is logged as "".
    private static String buildLogString(String message) {
        StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
        String frame = "";
        boolean inThisClass = false;
        for (StackTraceElement element : stackTrace) {
            boolean isThisClass = element.getClassName().equals(DYLegacyLog.class.getName());
            if (inThisClass && !isThisClass) {
                frame = element.toString();
                break;
            }
            inThisClass = isThisClass;
        }
        return "[" + frame + "] " + (message == null ? "" : message);
    }
}
