package com.melvaren.app.ui.professional;

import android.content.Context;
import android.content.Intent;

import com.melvaren.app.base.BaseActivity;

/**
 * 升级专业版; 页面随其余页面完成, 这里只有入口
 */
public class UpgradeProfessionalActivity extends BaseActivity {

    public static void start(Context context) {
        context.startActivity(new Intent(context, UpgradeProfessionalActivity.class));
    }

    @Override
    protected String getPageId() {
        return "UpgradeProfessionalActivity";
    }
}
