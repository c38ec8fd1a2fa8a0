/*
 * Stand-in for the Xiaomi push SDK's client (not served by any registry; the push service cannot
 * be reached here). Registration has nowhere to go, so it does nothing.
 */
package com.xiaomi.mipush.sdk;

import android.content.Context;

public class MiPushClient {

    public static void registerPush(Context context, String appId, String appKey) {
    }
}
