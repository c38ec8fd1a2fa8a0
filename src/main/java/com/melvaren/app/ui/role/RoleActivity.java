package com.melvaren.app.ui.role;

import android.content.Context;
import android.content.Intent;

import com.melvaren.app.base.BaseActivity;

/**
 * 角色与权限; 页面随其余页面完成, 这里只有入口
 */
public class RoleActivity extends BaseActivity {

    public static void start(Context context) {
        context.startActivity(new Intent(context, RoleActivity.class));
    }

    @Override
    protected String getPageId() {
        return "RoleActivity";
    }
}
