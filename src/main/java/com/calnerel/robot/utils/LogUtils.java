/*
 * Sends debug, info and error messages to the Android log under one fixed tag.
 */
package com.calnerel.robot.utils;

import android.util.Log;

public class LogUtils {
    private static final String TAG = "Robot";

    public static void d(String msg) {
        Log.d(TAG, msg);
    }

    public static void i(String msg) {
        Log.i(TAG, msg);
    }

    /**
     * A Throwable is logged with its stack trace; anything else goes through String.valueOf, so a
     * null message prints as null.
     */
    public static void e(Object msg) {
        if (msg instanceof Throwable) {
            Log.e(TAG, msg.toString(), (Throwable) msg);
        } else {
            Log.e(TAG, String.valueOf(msg));
        }
    }
}
