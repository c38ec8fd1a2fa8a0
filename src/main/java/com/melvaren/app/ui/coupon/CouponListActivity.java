package com.melvaren.app.ui.coupon;

import android.content.Context;
import android.content.Intent;

import com.melvaren.app.base.BaseActivity;

/**
 * 卡券; 页面随其余页面完成, 这里只有入口
 */
public class CouponListActivity extends BaseActivity {

    public static void start(Context context) {
        context.startActivity(new Intent(context, CouponListActivity.class));
    }

    @Override
    protected String getPageId() {
        return "CouponListActivity";
    }
}
