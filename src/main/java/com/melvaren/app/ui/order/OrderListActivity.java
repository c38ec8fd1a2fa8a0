package com.melvaren.app.ui.order;

import android.content.Context;
import android.content.Intent;

import com.melvaren.app.base.BaseActivity;

/**
 * 外卖接单列表; 页面随外卖功能完成, 这里只有入口
 */
public class OrderListActivity extends BaseActivity {

    public static void start(Context context) {
        context.startActivity(new Intent(context, OrderListActivity.class));
    }

    @Override
    protected String getPageId() {
        return "OrderListActivity";
    }
}
