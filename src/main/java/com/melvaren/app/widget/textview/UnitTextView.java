/*
 * Shows a number rounded to keepNumber decimals with tail appended. Both are applied only when
 * setText(String) runs, so set them first.
 */
package com.melvaren.app.widget.textview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.melvaren.app.util.MoneyFormatter;

/**
 * 描述：数量后接单位, 数量保留keepNumber位小数
 */
public class UnitTextView extends TextView {

    private String tail = "";
    private int keepNumber;

    public UnitTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setTailCharacter(String tail) {
        this.tail = tail == null ? "" : tail;
    }

    public void setKeepNumber(int keepNumber) {
        this.keepNumber = keepNumber;
    }

    /**
     * This is an overload, not an override: only String arguments reach it, and text that is not a
     * number throws NumberFormatException.
     */
    public void setText(String number) {
        super.setText(MoneyFormatter.formatDecimal(Double.parseDouble(number), keepNumber) + tail);
    }
}
