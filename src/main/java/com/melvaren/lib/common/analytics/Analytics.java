package com.melvaren.lib.common.analytics;

import android.content.Context;
import android.util.Log;

/**
 * 描述：统计入口.
 * Stand-in: the analytics service behind it cannot be reached here, so it keeps the key and
 * only logs what it would report.
 */
public class Analytics {

    private static String appKey;

    public static void init(Context context, String key, boolean logEnabled) {
        appKey = key;
        if (logEnabled || LogConfig.isDebug()) {
            Log.d("Analytics", "init " + context.getPackageName() + " key=" + key);
        }
    }

    public static String getAppKey() {
        return appKey;
    }
}
