/*
 * MMRTextView that shows an amount as a yuan sign followed by the text from
 * MoneyFormatter.formatMoney, so it also honours the checkPermission attribute.
 */
package com.melvaren.app.widget.textview;

import android.content.Context;
import android.util.AttributeSet;

import com.melvaren.app.util.MoneyFormatter;
import com.melvaren.app.widget.permission.MMRTextView;

/**
 * 描述：显示金额
 */
public class MoneyTextView extends MMRTextView {

    public MoneyTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAmount(double amount) {
        setText("￥" + MoneyFormatter.formatMoney(amount));
    }
}
