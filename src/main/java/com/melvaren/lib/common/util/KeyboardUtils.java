/*
 * Hides the soft keyboard of the window a given view belongs to, doing nothing when the context,
 * view or input method service is missing.
 */
package com.melvaren.lib.common.util;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

/**
 * 描述：软键盘工具
 */
public class KeyboardUtils {

    /**
     * 隐藏软键盘
     *
     * @param view 当前窗口中的任一View，可为null
     */
    public static void hideSoftInput(Context context, View view) {
        if (context == null || view == null) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            // The view only supplies its window token; flags 0 set no special hide conditions.
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }
}
