/*
 * Writes the agent's info, error and exception messages to the Android log under the CAAgent tag,
 * with the stack trace for exceptions.
 */
package com.cocos.analytics.log;

import android.util.Log;

/**
 * Log of the analytics agent
 */
public final class Logger {

    private static final String TAG = "CAAgent";

    public static void info(String message) {
        Log.i(TAG, message);
    }

    public static void error(String message) {
        Log.e(TAG, message);
    }

    public static void logException(Exception e) {
        Log.e(TAG, e.toString(), e);
    }
}
