package com.melvaren.app.ui.product;

import android.content.Context;
import android.content.Intent;

import com.melvaren.app.base.BaseActivity;

/**
 * 套餐列表; 页面随套餐功能完成, 这里只有入口
 */
public class PackageListActivity extends BaseActivity {

    public static void start(Context context) {
        context.startActivity(new Intent(context, PackageListActivity.class));
    }

    @Override
    protected String getPageId() {
        return "PackageListActivity";
    }
}
