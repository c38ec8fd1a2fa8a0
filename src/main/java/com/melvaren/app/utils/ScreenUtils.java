/*
 * Returns the current display width in pixels from the context's resources.
 */
package com.melvaren.app.utils;

import android.content.Context;

/**
 * 描述：屏幕工具
 */
public class ScreenUtils {

    /**
     * 屏幕宽度(px)
     */
    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
