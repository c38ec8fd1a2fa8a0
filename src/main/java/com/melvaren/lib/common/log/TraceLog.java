/*
 * Measures how long named steps take: begin stores a start time per name in a shared concurrent
 * map, and end or endWithThreshold removes it and logs the elapsed milliseconds, while fail drops
 * it and logs a warning. Names must differ among steps in progress, since a second begin with the
 * same name overwrites the first.
 */
package com.melvaren.lib.common.log;

import android.os.SystemClock;
import android.util.Log;

import com.melvaren.lib.common.analytics.LogConfig;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 描述：耗时与失败跟踪. begin/end 记录一段流程的耗时, fail 记录失败原因.
 */
public class TraceLog {

    private static final String TAG = "TraceLog";
    private static final Map<String, Long> STARTS = new ConcurrentHashMap<>();

    public static void begin(String name, boolean enabled) {
        // With enabled false nothing is stored, so the matching end finds no start and returns
        // silently.
        if (enabled) {
            // elapsedRealtime is monotonic, so the measured cost is unaffected by wall-clock
            // changes.
            STARTS.put(name, SystemClock.elapsedRealtime());
        }
    }

    public static void end(String name) {
        endWithThreshold(name, 0L);
    }

    /**
     * 耗时达到阈值(毫秒)才输出
     */
    public static void endWithThreshold(String name, long thresholdMillis) {
        Long start = STARTS.remove(name);
        if (start == null) {
            return;
        }
        long cost = SystemClock.elapsedRealtime() - start;
        // Threshold 0 logs only in debug; a positive threshold logs in any build once reached,
        // e.g. threshold 500 and cost 620 logs "name 620ms".
        if (cost >= thresholdMillis && (LogConfig.isDebug() || thresholdMillis > 0)) {
            Log.i(TAG, name + " " + cost + "ms");
        }
    }

    public static void fail(String name, String reason, Throwable error) {
        STARTS.remove(name);
        Log.w(TAG, name + " " + reason, error);
    }
}
