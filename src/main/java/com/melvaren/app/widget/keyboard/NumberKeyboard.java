/*
 * Popup with minimum and maximum fields and a confirm button. Confirm parses both texts, sends
 * them to the listener and then closes.
 */
package com.melvaren.app.widget.keyboard;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.PopupWindow;

import com.melvaren.app.catering.R;

/**
 * 描述：输入金额范围(最低、最高)的数字键盘, 空的一端为0(不限)
 */
public class NumberKeyboard extends PopupWindow {

    public interface OnKeyListener {

        void throwMaxValueAndMinValue(double maxValue, double minValue);
    }

    public NumberKeyboard(Context context, final OnKeyListener listener) {
        super(context);
        View content = LayoutInflater.from(context).inflate(R.layout.popup_number_keyboard, null);
        final EditText minEt = content.findViewById(R.id.number_keyboard_min_et);
        final EditText maxEt = content.findViewById(R.id.number_keyboard_max_et);
        content.findViewById(R.id.number_keyboard_confirm_tv).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The argument order is max then min, matching throwMaxValueAndMinValue. Swapping
                // the two would invert the range.
                listener.throwMaxValueAndMinValue(parse(maxEt.getText().toString()), parse(minEt.getText().toString()));
                dismiss();
            }
        });
        setContentView(content);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setFocusable(true);
        setBackgroundDrawable(new ColorDrawable());
    }

    /**
     * Blank or non-numeric text gives 0, the no-limit value. For example, " 12.5 " gives 12.5 and
     * "" gives 0.
     */
    private static double parse(String text) {
        try {
            return Double.parseDouble(text.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
