/*
 * Process-wide static holder for an app key and key type; getAppKey returns "" until setAppKey is
 * called.
 */
package com.melvaren.useragent.config;

/**
 * 描述：用户中心的应用key
 */
public class AppKeyConfig {

    private static String appKey = "";
    private static int keyType = 1;

    /**
     * Sets the key and the type together, so the two never come from separate calls.
     */
    public static void setAppKey(String key, int type) {
        appKey = key;
        keyType = type;
    }

    public static String getAppKey() {
        return appKey;
    }
}
