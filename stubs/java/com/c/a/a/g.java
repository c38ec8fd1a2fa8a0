/*
 * Stand-in for the channel reader library (not served by any registry). It reads the channel
 * written into the installed APK's zip comment as a JSON object: "channel" is the channel, every
 * other key an extra value. An APK without one gives null.
 */
package com.c.a.a;

import android.content.Context;

import org.json.JSONObject;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.zip.ZipFile;

public class g {

    public static b a(Context context) {
        String apk = context.getApplicationInfo().sourceDir;
        if (apk == null || !new File(apk).isFile()) {
            return null;
        }
        try (ZipFile zip = new ZipFile(apk)) {
            String comment = zip.getComment();
            if (comment == null || comment.isEmpty()) {
                return null;
            }
            JSONObject json = new JSONObject(comment);
            Map<String, String> extras = new HashMap<>();
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                if (!"channel".equals(key)) {
                    extras.put(key, json.optString(key));
                }
            }
            return new b(json.optString("channel"), extras);
        } catch (Exception e) {
            return null;
        }
    }
}
