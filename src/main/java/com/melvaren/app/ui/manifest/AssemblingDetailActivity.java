/*
 * Shows an assembling manifest's details. The base class lays out the number, date, assembler and
 * item lines. A warehouse query then adds a last warehouse line when onWarehouseLoaded is called.
 */
package com.melvaren.app.ui.manifest;

import android.content.Context;
import android.content.Intent;

import com.melvaren.app.presenter.IWareHousePresenter;
import com.melvaren.app.view.ServiceView;
import com.melvaren.lib.modcore.model.Manifest;
import com.melvaren.lib.modcore.model.Warehouse;

/**
 * 描述：拼装单详情: 单据信息、明细和仓库
 */
public class AssemblingDetailActivity extends BaseDetailActivity implements ServiceView {

    protected IWareHousePresenter warehousePresenter;

    public static void start(Context context, Manifest manifest) {
        Intent intent = new Intent(context, AssemblingDetailActivity.class);
        intent.putExtra("extra.manifest", manifest);
        context.startActivity(intent);
    }

    @Override
    protected String getPageId() {
        return "拼装单详情";
    }

    @Override
    protected void initWidget() {
        super.initWidget();
        mTitleTv.setText("拼装单详情");
        // The base onCreate returns before initWidget when this extra is missing, so manifest is
        // present here.
        Manifest manifest = getIntent().getParcelableExtra("extra.manifest");
        addManifestLines(manifest, "拼装人");
        // The warehouse is looked up by the manifest's source warehouse ID as a string; its line
        // is appended after the item lines.
        warehousePresenter.queryWarehouse(String.valueOf(manifest.sourceWarehouseID));
    }

    @Override
    public void onWarehouseLoaded(Warehouse warehouse) {
        addDetailLine("仓库: " + warehouse.warehouseName);
    }
}
