/*
 * Writes one debug log line with the package name and key when the caller's flag or LogConfig's
 * debug switch is on; otherwise it does nothing.
 */
package com.melvaren.lib.common.analytics;

import android.content.Context;
import android.util.Log;

/**
 * 描述：统计入口.
 * Stand-in: the analytics service behind it cannot be reached here, so it only logs what it
 * would report.
 */
public class Analytics {

    public static void init(Context context, String key, boolean logEnabled) {
        if (logEnabled || LogConfig.isDebug()) {
            Log.d("Analytics", "init " + context.getPackageName() + " key=" + key);
        }
    }
}
