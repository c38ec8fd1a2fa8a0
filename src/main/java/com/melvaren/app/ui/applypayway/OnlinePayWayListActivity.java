package com.melvaren.app.ui.applypayway;

import android.content.Context;
import android.content.Intent;

import com.melvaren.app.base.BaseActivity;

/**
 * 在线收款方式; 页面随收银结账完成, 这里只有入口
 */
public class OnlinePayWayListActivity extends BaseActivity {

    public static void start(Context context) {
        context.startActivity(new Intent(context, OnlinePayWayListActivity.class));
    }

    @Override
    protected String getPageId() {
        return "OnlinePayWayListActivity";
    }
}
