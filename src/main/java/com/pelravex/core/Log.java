package com.pelravex.core;

/**
 * Replacement for standart Android logger, which allows to switch on and off output
 * easily by setting TAG and corresponding logging level
 */

public final class Log {
    public static final String TAG = "core-debug";

    private static boolean enabled;

    /**
     * ERROR always passes. Other levels pass only after setEnabled(true), and output starts
     * disabled because the static flag defaults to false.
     */
    private static boolean isLoggable(int logLevel) {
        return logLevel == android.util.Log.ERROR || enabled;
    }

    public static void setEnabled(boolean enabled) {
        Log.enabled = enabled;
    }


    /**
     * Send a INFO log message.
     */
    public static void i(Object... msg) {
        if (isLoggable(android.util.Log.INFO))
            android.util.Log.i(TAG, toString(msg));
    }

    /**
     * Send a DEBUG log message
     */
    public static void d(Object... msg) {
        if (isLoggable(android.util.Log.DEBUG))
            android.util.Log.d(TAG, toString(msg));
    }

    /**
     * Send a WARNING log message
     */
    public static void w(Object... msg) {
        if (isLoggable(android.util.Log.WARN))
            android.util.Log.w(TAG, toString(msg));
    }

    /**
     * Send a ERROR log message
     */
    public static void e(Object... msg) {
        if (isLoggable(android.util.Log.ERROR))
            android.util.Log.e(TAG, toString(msg));
    }

    /**
     * Joins the arguments with no separator, so d("a: ", true) logs "a: true". Null elements
     * become "null".
     */
    private static String toString(Object... msg) {
        StringBuilder builder = new StringBuilder();
        for (Object m : msg)
            builder.append(m);
        return builder.toString();
    }
}
