package com.talbelor.w350.utils;

import android.util.Log;

/**
 * Thin wrapper over android.util.Log so that every message of the app goes out under one tag.
 */
public class Logger {
    private static final String TAG = "lanrinex";

    public static void d(String msg) {
        Log.d(TAG, msg);
    }

    public static void e(String msg) {
        Log.e(TAG, msg);
    }

    public static void i(String msg) {
        Log.i(TAG, msg);
    }
}
