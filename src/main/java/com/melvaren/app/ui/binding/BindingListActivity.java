package com.melvaren.app.ui.binding;

import android.content.Context;
import android.content.Intent;

import com.melvaren.app.base.BaseActivity;

/**
 * 外卖平台绑定; 页面随外卖功能完成, 这里只有入口
 */
public class BindingListActivity extends BaseActivity {

    public static void start(Context context) {
        context.startActivity(new Intent(context, BindingListActivity.class));
    }

    @Override
    protected String getPageId() {
        return "BindingListActivity";
    }
}
