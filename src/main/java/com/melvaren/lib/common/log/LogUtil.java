/*
 * Writes debug-level Android log lines only while LogConfig.isDebug() is true; otherwise nothing
 * is printed.
 */
package com.melvaren.lib.common.log;

import android.util.Log;

import com.melvaren.lib.common.analytics.LogConfig;

/**
 * 描述：调试日志, 只在调试开关打开时输出
 */
public class LogUtil {

    public static void debug(String tag, String message) {
        if (LogConfig.isDebug()) {
            Log.d(tag, message);
        }
    }
}
