/*
 * Process-wide debug switch, false until setDebug is called; Analytics.init reads it.
 */
package com.melvaren.lib.common.analytics;

/**
 * 描述：日志开关
 */
public class LogConfig {

    private static boolean debug;

    public static void setDebug(boolean isDebug) {
        debug = isDebug;
    }

    public static boolean isDebug() {
        return debug;
    }
}
