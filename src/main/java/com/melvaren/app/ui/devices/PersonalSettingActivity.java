package com.melvaren.app.ui.devices;

import android.content.Context;
import android.content.Intent;

import com.melvaren.app.base.BaseActivity;

/**
 * 个性化设置; 页面随其余页面完成, 这里只有入口
 */
public class PersonalSettingActivity extends BaseActivity {

    public static void start(Context context) {
        context.startActivity(new Intent(context, PersonalSettingActivity.class));
    }

    @Override
    protected String getPageId() {
        return "PersonalSettingActivity";
    }
}
