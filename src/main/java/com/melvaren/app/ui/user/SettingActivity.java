package com.melvaren.app.ui.user;

import android.content.Context;
import android.content.Intent;

import com.melvaren.app.base.BaseActivity;

/**
 * 设置; 页面随其余页面完成, 这里只有入口
 */
public class SettingActivity extends BaseActivity {

    /**
     * @param hasBoss 账本有店主
     */
    public static void start(Context context, boolean hasBoss) {
        Intent intent = new Intent(context, SettingActivity.class);
        intent.putExtra("extra.hasBoss", hasBoss);
        context.startActivity(intent);
    }

    @Override
    protected String getPageId() {
        return "SettingActivity";
    }
}
