/*
 * Shows one screen whose button opens the shop-opening form and then closes this screen, so going
 * back from the form does not return here.
 */
package com.melvaren.app.ui.shop;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.melvaren.app.base.BaseActivity;
import com.melvaren.app.resources.common.R;
import com.melvaren.app.widget.ButtonTouchListener;

/**
 * 启用小卖铺
 */

public class EnableSmallShopActivity extends BaseActivity {

    private TextView enableTv;

    public static void start(Context context) {
        Intent intent = new Intent(context, EnableSmallShopActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void findWidget() {
        super.findWidget();
        enableTv = (TextView) findViewById(R.id.enable_small_shop_tv);
    }

    @Override
    protected String getPageId() {
        return "启用小卖铺";
    }

    @Override
    protected void initWidget() {
        super.initWidget();
        mTitleTv.setText("小卖铺");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // setContentView must come before findWidget so the lookups find this layout's views, and
        // findWidget must run before initWidget and setListener because both use the views it
        // stores.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_enable_shop);
        findWidget();
        initWidget();
        setListener();
    }

    @Override
    protected void setListener() {
        super.setListener();

        enableTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                OpenSmallShopActivity.start(mContext);
                // Finishing right after starting the next screen takes this screen off the back
                // stack.
                finish();
            }
        });

        enableTv.setOnTouchListener(new ButtonTouchListener());
    }
}
