/*
 * Static helper writing SDK messages at info level under one Android log tag.
 */
package com.ixvenex.sdk.android.utils;

import android.util.Log;

public class Logger {
    private static final String TAG = "BoldDeviceSDK";

    public static void append(String message) {
        Log.i(TAG, message);
    }
}
