/*
 * Dropdown panel holding an amount range label, two radio groups, and reset and confirm actions.
 * The amount is not typed here: tapping the label asks the listener to open a keyboard, and
 * applyAmount stores the range as strings and refreshes the label. Confirm turns each group's
 * checked button into a code and sends the amounts and codes to the listener before closing. Reset
 * only restores the defaults locally.
 */
package com.melvaren.app.widget;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.melvaren.app.catering.R;

import java.text.DecimalFormat;

/**
 * 描述：货单的金额、收款方式和赊账筛选. 金额由NumberKeyboard输入; 收款方式码 1 不限, 2 现金, 4 微信, 8 支付宝,
 * 16 银联, 32 储值卡; 赊账码 1 不限, 2 赊账, 4 非赊账
 */
public class FilterPopup extends PopupWindow implements View.OnClickListener {

    public interface OnFilterListener {

        void throwResults(String minAmount, String maxAmount, int payWay, int credit);

        /**
         * 打开金额键盘
         */
        void attachFilterPicker();
    }

    /**
     * Order matters: the button at index i yields code 1 << i, so this order must match the codes
     * in the class comment.
     */
    private static final int[] PAY_IDS = {R.id.filter_pay_all_rb, R.id.filter_pay_cash_rb, R.id.filter_pay_wx_rb,
            R.id.filter_pay_ali_rb, R.id.filter_pay_union_rb, R.id.filter_pay_card_rb};
    private static final int[] CREDIT_IDS = {R.id.filter_credit_all_rb, R.id.filter_credit_yes_rb, R.id.filter_credit_no_rb};

    private final OnFilterListener listener;
    private final TextView amountTv;
    private final RadioGroup payGroup;
    private final RadioGroup creditGroup;
    /**
     * An empty string means that end of the range is open; these strings go to throwResults
     * unchanged.
     */
    private String minAmount = "";
    private String maxAmount = "";

    public FilterPopup(Context context, OnFilterListener listener) {
        super(context);
        this.listener = listener;
        View content = LayoutInflater.from(context).inflate(R.layout.popup_manifest_filter, null);
        amountTv = content.findViewById(R.id.filter_amount_tv);
        payGroup = content.findViewById(R.id.filter_pay_rg);
        creditGroup = content.findViewById(R.id.filter_credit_rg);
        amountTv.setOnClickListener(this);
        content.findViewById(R.id.filter_reset_tv).setOnClickListener(this);
        content.findViewById(R.id.filter_confirm_tv).setOnClickListener(this);
        setContentView(content);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setFocusable(true);
        setBackgroundDrawable(new ColorDrawable());
    }

    public void show(View anchor) {
        showAsDropDown(anchor);
    }

    /**
     * 金额范围, 不大于0的一端不限
     */
    public void applyAmount(double max, double min) {
        // "0.##" keeps at most two decimals and drops trailing zeros, so 12.50 becomes "12.5" and
        // 30.0 becomes "30".
        DecimalFormat format = new DecimalFormat("0.##");
        minAmount = min > 0 ? format.format(min) : "";
        maxAmount = max > 0 ? format.format(max) : "";
        // Label cases: both ends empty gives 不限, applyAmount(100, 0) gives "0 - 100", and
        // applyAmount(0, 12.5) gives "12.5 - 不限".
        amountTv.setText(minAmount.isEmpty() && maxAmount.isEmpty() ? "不限"
                : (minAmount.isEmpty() ? "0" : minAmount) + " - " + (maxAmount.isEmpty() ? "不限" : maxAmount));
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.filter_amount_tv) {
            listener.attachFilterPicker();
        } else if (id == R.id.filter_reset_tv) {
            // Reset neither notifies the listener nor closes the popup; the cleared state is sent
            // only on the next confirm.
            applyAmount(0, 0);
            payGroup.check(PAY_IDS[0]);
            creditGroup.check(CREDIT_IDS[0]);
        } else if (id == R.id.filter_confirm_tv) {
            listener.throwResults(minAmount, maxAmount, code(payGroup, PAY_IDS), code(creditGroup, CREDIT_IDS));
            dismiss();
        }
    }

    /**
     * 第i项的码为2的i次方
     */
    private static int code(RadioGroup group, int[] ids) {
        for (int i = 0; i < ids.length; i++) {
            if (group.getCheckedRadioButtonId() == ids[i]) {
                // For example, the third button, at index 2, yields 4.
                return 1 << i;
            }
        }
        // When no button matches, the code falls back to 1, the same as the first option.
        return 1;
    }
}
