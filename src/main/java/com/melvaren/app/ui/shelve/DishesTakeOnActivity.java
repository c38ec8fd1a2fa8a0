package com.melvaren.app.ui.shelve;

import android.content.Context;
import android.content.Intent;

import com.melvaren.app.base.BaseActivity;
import com.melvaren.lib.modcore.model.Cuisine;

/**
 * 菜品在外卖平台(1、2)上架; 页面随外卖功能完成, 这里只有入口
 */
public class DishesTakeOnActivity extends BaseActivity {

    public static void start(Context context, Cuisine cuisine, int platformIndex) {
        Intent intent = new Intent(context, DishesTakeOnActivity.class);
        intent.putExtra("extra.cuisine", cuisine);
        intent.putExtra("extra.platform", platformIndex);
        context.startActivity(intent);
    }

    @Override
    protected String getPageId() {
        return "DishesTakeOnActivity";
    }
}
