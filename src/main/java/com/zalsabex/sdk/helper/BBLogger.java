/*
 * Logs under one tag: errors always, debug lines only after enableDebug.
 */
package com.zalsabex.sdk.helper;

import android.util.Log;

/**
 * The SDK's log: errors always, the SDK's requests once debug logging is on.
 */
public class BBLogger {
    private static final String TAG = "ZalsabexSDK";
    /**
     * Static and never reset here, so once enabled, debug output stays on for the whole process.
     */
    private static boolean debug;

    public static void enableDebug() {
        debug = true;
    }

    public static void d(String message) {
        if (debug) {
            Log.d(TAG, message);
        }
    }

    public static void e(Exception e) {
        // String.valueOf turns a null message into the text "null", which Log.e accepts.
        Log.e(TAG, String.valueOf(e.getMessage()), e);
    }
}
