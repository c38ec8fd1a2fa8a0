/*
 * Stand-in for the Xiaomi push SDK's client under its shrunk name (see MiPushClient): c sets the
 * device's alias, b its user account; each answers with a command result to the app's receiver.
 */
package com.xiaomi.mipush.sdk;

import android.content.Context;

import java.util.Collections;

public class b extends MiPushClient {

    public static void c(Context context, String alias, String category) {
        prefs(context).edit().putString("alias", alias).commit();
        deliver(context, "command", new c("set-alias", Collections.singletonList(alias), 0));
    }

    public static void b(Context context, String account, String category) {
        prefs(context).edit().putString("account", account).commit();
        deliver(context, "command", new c("set-account", Collections.singletonList(account), 0));
    }
}
