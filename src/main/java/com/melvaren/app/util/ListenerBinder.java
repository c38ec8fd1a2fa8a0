/*
 * Shows a picker at the bottom of the activity's window. It does nothing unless the picker is a
 * PopupWindow and the context is an Activity.
 */
package com.melvaren.app.util;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.widget.PopupWindow;

/**
 * 描述：把选择器(弹窗)挂到页面底部显示
 */
public class ListenerBinder {

    public static void bind(Context context, Object picker) {
        if (picker instanceof PopupWindow && context instanceof Activity) {
            ((PopupWindow) picker).showAtLocation(((Activity) context).getWindow().getDecorView(), Gravity.BOTTOM, 0, 0);
        }
    }
}
