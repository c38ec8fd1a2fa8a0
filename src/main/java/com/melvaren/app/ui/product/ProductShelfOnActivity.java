package com.melvaren.app.ui.product;

import android.content.Context;
import android.content.Intent;

import com.melvaren.app.base.BaseActivity;

/**
 * 菜品在小店上架、下架; 页面随小店功能完成, 这里只有入口
 */
public class ProductShelfOnActivity extends BaseActivity {

    public static void start(Context context, String cuisineUuid, boolean isCuisine) {
        Intent intent = new Intent(context, ProductShelfOnActivity.class);
        intent.putExtra("extra.cuisineUuid", cuisineUuid);
        intent.putExtra("extra.isCuisine", isCuisine);
        context.startActivity(intent);
    }

    @Override
    protected String getPageId() {
        return "ProductShelfOnActivity";
    }
}
