package com.melvaren.lib.common.util;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

/**
 * 描述：Toast工具
 */
public class ToastUtils {

    private static boolean debug;

    public static void setDebug(boolean isDebug) {
        debug = isDebug;
    }

    public static void show(Context context, String message) {
        if (debug) {
            Log.d("ToastUtils", message);
        }
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    public static void showResToast(Context context, int resId) {
        show(context, context.getString(resId));
    }
}
