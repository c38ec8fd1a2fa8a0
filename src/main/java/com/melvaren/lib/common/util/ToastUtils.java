/*
 * Every public method ends in showOnMain, which shows the toast at once on the main thread or
 * posts it to the main looper from any other thread. A static debug flag also copies each message
 * to the debug log first.
 */
package com.melvaren.lib.common.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

/**
 * 描述：Toast工具
 * <p>
 * 可在任意线程调用，Toast总是在主线程中显示。
 */
public class ToastUtils {

    /**
     * Set through setDebug and shared by all callers; false until set.
     */
    private static boolean debug;

    public static void setDebug(boolean isDebug) {
        debug = isDebug;
    }

    /**
     * 显示短Toast
     */
    public static void show(Context context, String message) {
        if (debug) {
            Log.d("ToastUtils", message);
        }
        showOnMain(context, message, Toast.LENGTH_SHORT);
    }

    /**
     * 显示字符串资源的短Toast
     */
    public static void show(Context context, int resId) {
        // Resource ids are resolved here, so a null context skips both the lookup and the toast.
        if (context != null) {
            show(context, context.getString(resId));
        }
    }

    /**
     * 显示长Toast
     */
    public static void showLong(Context context, String message) {
        if (debug) {
            Log.d("ToastUtils", message);
        }
        showOnMain(context, message, Toast.LENGTH_LONG);
    }

    private static void showOnMain(Context context, final String message, final int duration) {
        if (context == null) {
            return;
        }
        // The application context outlives activities, so a toast queued from an activity does not
        // keep that activity alive.
        final Context appContext = context.getApplicationContext() != null
                ? context.getApplicationContext() : context;
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Toast.makeText(appContext, message, duration).show();
        } else {
            // A new Handler on the main looper each call; the Runnable captures final copies of
            // context, message and duration.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(appContext, message, duration).show();
                }
            });
        }
    }
}

