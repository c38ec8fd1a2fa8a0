package com.melvaren.app.ui.qrcode;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;

import com.melvaren.app.base.BaseActivity;
import com.melvaren.app.catering.R;
import com.melvaren.lib.common.util.ToastUtils;

/**
 * 扫码页. 这里没有相机: 条码由用户输入(或扫码枪录入), 点"完成"带回 extra.qrCode.
 */
public class ScanQRCodeActivity extends BaseActivity {

    private EditText codeEt;

    public static void startForResult(Activity activity, int requestCode) {
        activity.startActivityForResult(new Intent(activity, ScanQRCodeActivity.class), requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit);
        findWidget();
        initWidget();
    }

    @Override
    protected void findWidget() {
        super.findWidget();
        codeEt = findViewById(R.id.activity_edit_et);
    }

    @Override
    protected void initWidget() {
        super.initWidget();
        mTitleTv.setText("扫码");
        codeEt.setHint("请输入或扫描条码");
    }

    @Override
    protected String getPageId() {
        return "ScanQRCodeActivity";
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_finished, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_item_finished) {
            String code = codeEt.getText().toString().trim();
            if (TextUtils.isEmpty(code)) {
                ToastUtils.show(mContext, "请输入条码");
            } else {
                setResult(RESULT_OK, new Intent().putExtra("extra.qrCode", code));
                finish();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
