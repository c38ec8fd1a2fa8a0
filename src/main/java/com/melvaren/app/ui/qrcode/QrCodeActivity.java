package com.melvaren.app.ui.qrcode;

import android.content.Context;
import android.content.Intent;

import com.melvaren.app.base.BaseActivity;

/**
 * 店铺二维码(邀请成员); 页面随其余页面完成, 这里只有入口
 */
public class QrCodeActivity extends BaseActivity {

    /**
     * @param data 二维码内容
     * @param from 1 从添加成员打开, 2 从顶栏打开
     */
    public static void start(Context context, String data, int from) {
        Intent intent = new Intent(context, QrCodeActivity.class);
        intent.putExtra("extra.data", data);
        intent.putExtra("extra.from", from);
        context.startActivity(intent);
    }

    @Override
    protected String getPageId() {
        return "QrCodeActivity";
    }
}
