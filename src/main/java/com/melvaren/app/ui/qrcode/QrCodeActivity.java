package com.melvaren.app.ui.qrcode;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ImageView;

import com.google.zxing.WriterException;
import com.melvaren.app.base.BaseActivity;
import com.melvaren.app.catering.R;
import com.melvaren.app.utils.DensityUtils;
import com.melvaren.app.utils.QrCodeUtils;
import com.melvaren.lib.common.util.ToastUtils;

/**
 * 店铺二维码(邀请成员)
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

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getIntent().getStringExtra("extra.data") == null) {
            // 没有二维码内容(如直接打开页面)时关闭
            ToastUtils.show(this, "二维码不存在");
            finish();
            return;
        }
        setContentView(R.layout.activity_qr_code);
        findWidget();
        mTitleTv.setText(getIntent().getIntExtra("extra.from", 2) == 1 ? "添加成员" : "店铺二维码");
        int px = DensityUtils.dp2px(this, 240);
        try {
            ((ImageView) findViewById(R.id.qr_code_iv)).setImageBitmap(
                    QrCodeUtils.createQrBitmap(getIntent().getStringExtra("extra.data"), px, px));
        } catch (WriterException e) {
            ToastUtils.show(this, "二维码生成失败");
        }
    }
}
