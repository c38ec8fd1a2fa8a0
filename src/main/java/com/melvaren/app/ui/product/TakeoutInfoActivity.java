package com.melvaren.app.ui.product;

import android.app.Activity;
import android.content.Intent;

import com.melvaren.app.base.BaseActivity;
import com.melvaren.lib.modcore.model.Cuisine;

/**
 * 菜品的外卖信息; 页面随外卖功能完成, 这里只有入口
 */
public class TakeoutInfoActivity extends BaseActivity {

    public static void startForResult(Activity activity, Cuisine cuisine, int requestCode) {
        Intent intent = new Intent(activity, TakeoutInfoActivity.class);
        intent.putExtra("extra.cuisine", cuisine);
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    protected String getPageId() {
        return "TakeoutInfoActivity";
    }
}
