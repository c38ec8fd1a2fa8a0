package com.melvaren.app.util;

import android.app.Dialog;

/**
 * 描述：对话框工具
 */
public class DialogUtils {

    /**
     * 关闭对话框, 可以为null
     */
    public static void dismiss(Dialog dialog) {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }
}
