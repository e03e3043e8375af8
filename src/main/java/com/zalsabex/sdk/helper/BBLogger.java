package com.zalsabex.sdk.helper;

import android.util.Log;

/**
 * The SDK's log.
 */
public class BBLogger {
    private static final String TAG = "ZalsabexSDK";

    public static void e(Exception e) {
        Log.e(TAG, String.valueOf(e.getMessage()), e);
    }
}
