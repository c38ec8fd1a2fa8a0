package com.melvaren.app.ui.storedcard;

import android.content.Context;
import android.content.Intent;

import com.melvaren.app.base.BaseActivity;

/**
 * 储值卡折扣; 页面随收银结账完成, 这里只有入口
 */
public class StoredCardDiscountActivity extends BaseActivity {

    public static void start(Context context) {
        context.startActivity(new Intent(context, StoredCardDiscountActivity.class));
    }

    @Override
    protected String getPageId() {
        return "StoredCardDiscountActivity";
    }
}
