/*
 * A coupon list built on AmountListActivity, which is given the table name, the amount label and
 * the title.
 */
package com.melvaren.app.ui.coupon;

import android.content.Context;
import android.content.Intent;

import com.melvaren.app.base.AmountListActivity;

/**
 * 卡券: 名称与面额, 存在t_coupon
 */
public class CouponListActivity extends AmountListActivity {

    public static void start(Context context) {
        context.startActivity(new Intent(context, CouponListActivity.class));
    }

    @Override
    protected void initWidget() {
        super.initWidget();
        setTitle("卡券");
    }

    @Override
    protected String getTable() {
        // The table the base class reads and writes.
        return "t_coupon";
    }

    @Override
    protected String getAmountName() {
        return "面额";
    }

    @Override
    protected String getPageId() {
        return "CouponListActivity";
    }
}
