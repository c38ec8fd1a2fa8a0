/*
 * Writes error-level Android log lines under one fixed tag, with or without a throwable and its
 * stack trace.
 */
package com.melvaren.lib.common.log;

import android.util.Log;

/**
 * 描述：错误日志
 */
public class LogUtils {

    private static final String TAG = "melvaren";

    public static void error(String message) {
        Log.e(TAG, message);
    }

    public static void error(String message, Throwable throwable) {
        Log.e(TAG, message, throwable);
    }
}
