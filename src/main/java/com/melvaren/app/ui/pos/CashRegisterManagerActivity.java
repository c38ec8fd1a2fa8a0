package com.melvaren.app.ui.pos;

import android.content.Context;
import android.content.Intent;

import com.melvaren.app.base.BaseActivity;

/**
 * 收银设备(主收银机与副收银机); 页面随局域网收银完成, 这里只有入口
 */
public class CashRegisterManagerActivity extends BaseActivity {

    public static void start(Context context) {
        context.startActivity(new Intent(context, CashRegisterManagerActivity.class));
    }

    @Override
    protected String getPageId() {
        return "CashRegisterManagerActivity";
    }
}
