/*
 * Stand-in for the Xiaomi push SDK's client (not served by any registry; the push service cannot
 * be reached here). registerPush only remembers the app it was registered for.
 */
package com.xiaomi.mipush.sdk;

import android.content.Context;

public class MiPushClient {

    private static String registeredAppId;

    public static void registerPush(Context context, String appId, String appKey) {
        registeredAppId = appId;
    }

    public static String getRegisteredAppId() {
        return registeredAppId;
    }
}
