/*
 * Reuses PrinterManagerActivity unchanged except for the page id it reports, and start launches it
 * from any Context.
 */
package com.melvaren.app.ui.devices;

import android.content.Context;
import android.content.Intent;

/**
 * 餐饮打印机管理: 与打印机页面相同, 由餐饮版的设置页打开
 */
public class CateringPrinterManagerActivity extends PrinterManagerActivity {

    public static void start(Context context) {
        context.startActivity(new Intent(context, CateringPrinterManagerActivity.class));
    }

    @Override
    protected String getPageId() {
        return "CateringPrinterManagerActivity";
    }
}
