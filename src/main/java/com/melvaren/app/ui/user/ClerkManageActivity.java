package com.melvaren.app.ui.user;

import android.content.Context;
import android.content.Intent;

import com.melvaren.app.base.BaseActivity;

/**
 * 店员管理; 页面随其余页面完成, 这里只有入口
 */
public class ClerkManageActivity extends BaseActivity {

    public static void start(Context context) {
        context.startActivity(new Intent(context, ClerkManageActivity.class));
    }

    @Override
    protected String getPageId() {
        return "ClerkManageActivity";
    }
}
