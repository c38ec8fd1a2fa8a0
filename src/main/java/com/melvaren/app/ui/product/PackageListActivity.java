/*
 * Points the shared amount-list screen at the t_package table, labels its amount 售价 and titles it
 * 套餐. All other behaviour comes from AmountListActivity.
 */
package com.melvaren.app.ui.product;

import android.content.Context;
import android.content.Intent;

import com.melvaren.app.base.AmountListActivity;

/**
 * 套餐列表: 名称与售价, 存在t_package
 */
public class PackageListActivity extends AmountListActivity {

    public static void start(Context context) {
        context.startActivity(new Intent(context, PackageListActivity.class));
    }

    @Override
    protected void initWidget() {
        super.initWidget();
        setTitle("套餐");
    }

    @Override
    protected String getTable() {
        return "t_package";
    }

    @Override
    protected String getAmountName() {
        return "售价";
    }

    @Override
    protected String getPageId() {
        return "PackageListActivity";
    }
}
