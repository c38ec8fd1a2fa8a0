/*
 * Static helpers for showing and closing AlertDialogs. Both confirm variants end in the
 * seven-argument showConfirmDialog, which builds a message dialog with positive and negative
 * buttons and adds a title only when it is non-empty. The five-argument form fixes the button
 * texts and adapts View click listeners to DialogInterface listeners. Builder.show() displays each
 * dialog at once and no reference is returned, so callers cannot later dismiss these dialogs
 * through dismiss().
 */
package com.melvaren.app.util;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;

/**
 * 描述：对话框工具
 */
public class DialogUtils {

    /**
     * 关闭对话框，可传入null或未显示的对话框
     */
    public static void dismiss(Dialog dialog) {
        // The isShowing() check skips dialogs that are null or already hidden.
        if (dialog != null && dialog.isShowing()) {
            // dismiss() can throw IllegalArgumentException once the hosting window is gone.
            // Catching it keeps closing a no-op in that case.
            try {
                dialog.dismiss();
            } catch (IllegalArgumentException e) {
                // The window was already detached from its activity.
            }
        }
    }

    /**
     * 显示只有"确定"按钮的消息对话框，标题为空时不显示标题
     */
    public static void showMessageDialog(Context context, String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setMessage(message)
                .setPositiveButton("确定", null);
        if (!TextUtils.isEmpty(title)) {
            builder.setTitle(title);
        }
        // A null listener still lets the OK button close the dialog, since AlertDialog buttons
        // dismiss the dialog after a click.
        builder.show();
    }

    /**
     * 显示确认对话框
     *
     * @param positive         确定按钮文字
     * @param negative         取消按钮文字
     * @param positiveListener 点击确定，可为null
     * @param negativeListener 点击取消，可为null
     */
    public static void showConfirmDialog(Context context, String title, String message, String positive,
                                         String negative, DialogInterface.OnClickListener positiveListener,
                                         DialogInterface.OnClickListener negativeListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setMessage(message)
                .setPositiveButton(positive, positiveListener)
                .setNegativeButton(negative, negativeListener);
        if (!TextUtils.isEmpty(title)) {
            builder.setTitle(title);
        }
        builder.show();
    }

    /**
     * 显示"确定"/"取消"确认对话框，监听器收到被点击的按钮
     *
     * @param positiveListener 点击确定，可为null
     * @param negativeListener 点击取消，可为null
     */
    public static void showConfirmDialog(Context context, String title, String message,
                                         final View.OnClickListener positiveListener,
                                         final View.OnClickListener negativeListener) {
        // Each wrapper fetches the clicked Button via getButton(which), so the View listener
        // receives the actual button view. A null listener makes the click only close the dialog.
        showConfirmDialog(context, title, message, "确定", "取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (positiveListener != null) {
                    // The cast holds because the dialog was created by AlertDialog.Builder in the
                    // method called here.
                    positiveListener.onClick(((AlertDialog) dialog).getButton(which));
                }
            }
        }, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (negativeListener != null) {
                    negativeListener.onClick(((AlertDialog) dialog).getButton(which));
                }
            }
        });
    }
}
