package com.melvaren.app.ui.manifest;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.melvaren.app.base.BaseActivity;
import com.melvaren.app.catering.R;
import com.melvaren.lib.modcore.model.TableUsage;

/**
 * 描述：开单页. 单据(编辑、复制或某桌的点菜)由开单服务备好; isShipment为true时是出货单
 */
public class SaleManifestActivity extends BaseActivity {

    public static void start(Context context, boolean isShipment) {
        start(context, null, isShipment);
    }

    public static void start(Context context, TableUsage tableUsage, boolean isShipment) {
        Intent intent = new Intent(context, SaleManifestActivity.class);
        intent.putExtra("extra.tableUsage", tableUsage == null ? null : tableUsage.orderID);
        intent.putExtra("extra.isShipment", isShipment);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_base_detail);
        findWidget();
        mTitleTv.setText(getIntent().getBooleanExtra("extra.isShipment", true) ? "出货开单" : "进货开单");
    }

    @Override
    protected String getPageId() {
        return "开单";
    }
}
