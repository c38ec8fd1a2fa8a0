/*
 * Shows a stock-count document passed in the launching intent. Header lines and one line per
 * counted product are added at once, each product showing its book quantity and its counted
 * quantity. The warehouse name is fetched from the presenter and added when onWarehouseLoaded is
 * called, so it ends up after the product lines.
 */
package com.melvaren.app.ui.counting;

import android.content.Context;
import android.content.Intent;

import com.melvaren.app.presenter.IWareHousePresenter;
import com.melvaren.app.ui.manifest.BaseDetailActivity;
import com.melvaren.app.util.DateFormats;
import com.melvaren.app.view.ServiceView;
import com.melvaren.lib.modcore.model.CountingTransaction;
import com.melvaren.lib.modcore.model.Manifest;
import com.melvaren.lib.modcore.model.Warehouse;

import java.text.DecimalFormat;
import java.util.Date;

/**
 * 描述：盘点单详情: 单据信息, 每行的账面数和实盘数, 仓库
 */
public class CountDetailActivity extends BaseDetailActivity implements ServiceView {

    /**
     * Must be ready before initWidget runs, since the warehouse query is made there.
     */
    protected IWareHousePresenter warehousePresenter;

    public static void start(Context context, Manifest manifest) {
        Intent intent = new Intent(context, CountDetailActivity.class);
        intent.putExtra("extra.manifest", manifest);
        context.startActivity(intent);
    }

    @Override
    protected String getPageId() {
        return "盘点单详情";
    }

    @Override
    protected void initWidget() {
        super.initWidget();
        mTitleTv.setText("盘点单详情");
        Manifest manifest = getIntent().getParcelableExtra("extra.manifest");
        addDetailLine("单号: " + manifest.getId());
        // The date is stored in seconds; multiplying by 1000L makes the product a long, so the
        // milliseconds value does not overflow int.
        addDetailLine("日期: " + DateFormats.formatDate(new Date(manifest.getDateInSecond() * 1000L)));
        addDetailLine("盘点人: " + (manifest.getOperator() == null ? "" : manifest.getOperator()));
        // Up to two decimals with trailing zeros dropped: 3.50 prints as 3.5 and 2.00 as 2.
        DecimalFormat format = new DecimalFormat("0.##");
        for (CountingTransaction transaction : manifest.countingTransactions) {
            addDetailLine(transaction.productName + "  账面 " + format.format(transaction.inventoryCount)
                    + "  实盘 " + format.format(transaction.productCount));
        }
        // The id is sent as a string; the reply arrives through onWarehouseLoaded.
        warehousePresenter.queryWarehouse(String.valueOf(manifest.sourceWarehouseID));
    }

    @Override
    public void onWarehouseLoaded(Warehouse warehouse) {
        addDetailLine("仓库: " + warehouse.warehouseName);
    }
}
