/*
 * Builds a dialog with no title, holding a horizontal row with a spinner and, when text is given,
 * a label. The no-text overload passes null, which the emptiness check treats like an empty
 * string.
 */
package com.melvaren.app.widget;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * 描述：加载中对话框
 * <p>
 * 返回的对话框已经显示，不可点击外部取消，由调用方关闭。
 */
public class LoadingDialogs {

    /**
     * 显示不带文字的加载框
     */
    public static Dialog show(Context context) {
        return show(context, null);
    }

    /**
     * 显示带文字的加载框
     */
    public static Dialog show(Context context, String text) {
        Dialog dialog = new Dialog(context);
        // Android requires window features to be requested before setContentView.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        // 16 dp in pixels, for example 48 at density 3. It is used for the outer padding and for
        // the gap before the label.
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16,
                context.getResources().getDisplayMetrics());
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        layout.setPadding(padding, padding, padding, padding);
        layout.addView(new ProgressBar(context));
        if (!TextUtils.isEmpty(text)) {
            TextView textView = new TextView(context);
            textView.setText(text);
            textView.setPadding(padding, 0, 0, 0);
            layout.addView(textView);
        }

        dialog.setContentView(layout);
        // Neither back nor a tap outside closes it.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        return dialog;
    }
}
