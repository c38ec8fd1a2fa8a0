/*
 * Stand-in for the Xiaomi push SDK's client (not served by any registry). The push server is the
 * cloud stand-in (system property "mipush.server", default http://127.0.0.1:8090): it queues
 * messages for an alias, and receive() is the push connection taking them and handing each to the
 * app's PushMessageReceiver (a notification message also shows a notification whose tap is the click).
 */
package com.xiaomi.mipush.sdk;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.OutputStream;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

public class MiPushClient {

    static final String ACTION = "com.xiaomi.mipush.RECEIVE_MESSAGE";

    public static void registerPush(Context context, String appId, String appKey) {
        deliver(context, "command", new c("register", Collections.singletonList(context.getPackageName() + "." + appId), 0));
    }

    public static List<String> getAllAlias(Context context) {
        String alias = prefs(context).getString("alias", null);
        return alias == null ? new ArrayList<String>() : Collections.singletonList(alias);
    }

    /**
     * Takes the messages the push server holds for this device's alias and delivers them; returns how many.
     */
    public static int receive(Context context) throws Exception {
        List<String> alias = getAllAlias(context);
        if (alias.isEmpty()) {
            return 0;
        }
        String server = System.getProperty("mipush.server", "http://127.0.0.1:8090");
        HttpURLConnection connection = (HttpURLConnection) new URL(server + "/push/pull").openConnection();
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(("alias=" + URLEncoder.encode(alias.get(0), "UTF-8")).getBytes("UTF-8"));
        }
        String body;
        try (Scanner in = new Scanner(connection.getInputStream(), "UTF-8")) {
            body = in.useDelimiter("\\A").next();
        }
        JSONArray messages = new JSONObject(body).getJSONObject("data").getJSONArray("messages");
        for (int i = 0; i < messages.length(); i++) {
            JSONObject message = messages.getJSONObject(i);
            Map<String, String> extra = new HashMap<>();
            JSONObject values = message.getJSONObject("extra");
            for (Iterator<String> keys = values.keys(); keys.hasNext(); ) {
                String key = keys.next();
                extra.put(key, values.getString(key));
            }
            d d = new d(extra);
            if (message.getInt("passThrough") == 1) {
                deliver(context, "passThrough", d);
            } else {
                deliver(context, "arrived", d);
                notify(context, i, d);
            }
        }
        return messages.length();
    }

    static void deliver(Context context, String kind, Serializable message) {
        context.sendBroadcast(intent(context, kind, message));
    }

    private static Intent intent(Context context, String kind, Serializable message) {
        return new Intent(ACTION).setPackage(context.getPackageName()).putExtra("kind", kind).putExtra("message", message);
    }

    private static void notify(Context context, int id, d message) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= 26) {
            manager.createNotificationChannel(new NotificationChannel("mipush", "推送", NotificationManager.IMPORTANCE_DEFAULT));
        }
        PendingIntent click = PendingIntent.getBroadcast(context, id, intent(context, "clicked", message),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        manager.notify(id, new NotificationCompat.Builder(context, "mipush").setSmallIcon(android.R.drawable.stat_notify_chat)
                .setContentTitle(context.getApplicationInfo().loadLabel(context.getPackageManager()))
                .setContentText(message.i().get("method")).setContentIntent(click).setAutoCancel(true).build());
    }

    static android.content.SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("mipush", Context.MODE_PRIVATE);
    }
}
