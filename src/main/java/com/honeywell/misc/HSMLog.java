package com.honeywell.misc;

import android.util.Log;

/**
 * The decoder SDK's log, over android.util.Log under one tag. It never throws and accepts null
 * messages, so it can be called from any catch block.
 */
public class HSMLog {
    private static final String TAG = "HSM";

    /** Logs the calling method's name, when verbose logging is on for the tag. */
    public static void trace() {
        try {
            // Checked first, so the stack walk is skipped when verbose logging is off.
            if (!Log.isLoggable(TAG, Log.VERBOSE)) {
                return;
            }
            // Index 1 is the method that called trace; index 0 is trace itself.
            StackTraceElement caller = new Throwable().getStackTrace()[1];
            Log.v(TAG, caller.getClassName() + "." + caller.getMethodName());
        } catch (Exception ignored) {
        }
    }

    public static void d(String message) {
        d(TAG, message);
    }

    public static void d(String tag, String message) {
        try {
            // valueOf logs a null message as "null".
            Log.d(tag, String.valueOf(message));
        } catch (Exception ignored) {
        }
    }

    public static void e(String message) {
        try {
            Log.e(TAG, String.valueOf(message));
        } catch (Exception ignored) {
        }
    }

    public static void e(Throwable throwable) {
        try {
            // The message is the throwable's toString. A null throwable logs "null" with no trace.
            Log.e(TAG, String.valueOf(throwable), throwable);
        } catch (Exception ignored) {
        }
    }
}
