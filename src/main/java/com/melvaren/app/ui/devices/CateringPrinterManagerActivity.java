package com.melvaren.app.ui.devices;

import android.content.Context;
import android.content.Intent;

import com.melvaren.app.base.BaseActivity;

/**
 * 餐饮打印机管理; 页面随打印功能完成, 这里只有入口
 */
public class CateringPrinterManagerActivity extends BaseActivity {

    public static void start(Context context) {
        context.startActivity(new Intent(context, CateringPrinterManagerActivity.class));
    }

    @Override
    protected String getPageId() {
        return "CateringPrinterManagerActivity";
    }
}
