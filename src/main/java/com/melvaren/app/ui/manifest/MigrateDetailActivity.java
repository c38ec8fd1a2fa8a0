/*
 * Shows a stock-migration manifest inside the content layout of BaseDetailActivity. initWidget
 * reads the manifest from "extra.manifest", adds a title view and a divider, and asks the
 * presenter to reload the manifest by its id. onManifestLoaded stores the result, starts a chained
 * lookup of the source warehouse and then the target warehouse, and appends a RecyclerView of
 * transactions whose SKU details the presenter loads. The detail lines are added only once both
 * warehouse names are known.
 */
package com.melvaren.app.ui.manifest;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.melvaren.app.module.res.R;
import com.melvaren.app.presenter.IManifestDetailPresenter;
import com.melvaren.app.presenter.IWareHousePresenter;
import com.melvaren.app.ui.manifest.adapter.MigrateTransactionAdapter;
import com.melvaren.app.util.DateFormats;
import com.melvaren.app.view.ManifestDetailView;
import com.melvaren.app.view.ServiceView;
import com.melvaren.lib.modcore.model.BookInfo;
import com.melvaren.lib.modcore.model.Manifest;
import com.melvaren.lib.modcore.model.Warehouse;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * 移库详情
 *
 */

public class MigrateDetailActivity extends BaseDetailActivity implements ManifestDetailView, ServiceView {

    private Manifest manifest;
    protected IManifestDetailPresenter manifestDetailPresenter;
    protected IWareHousePresenter warehousePresenter;
    private MigrateTransactionAdapter transactionAdapter;

    /**
     * Filled by onWarehouseLoaded; showDetailInfo waits until both are non-empty.
     */
    private String sourceWarehouseName, targetWarehouseName;
    /**
     * Tells onWarehouseLoaded which name an incoming result belongs to; this works because only
     * one warehouse request is outstanding at a time.
     */
    private boolean isLoadingSource;
    /**
     * Kept so refreshTransactions can rebind the adapter to the same array.
     */
    private Manifest.ManifestTransaction[] manifestTransactions;

    /**
     * start the activity
     */
    public static void start(Context context, Manifest manifest) {
        Intent intent = new Intent(context, MigrateDetailActivity.class);
        // initWidget reads the manifest back under this same key.
        intent.putExtra("extra.manifest", manifest);
        context.startActivity(intent);
    }

    @Override
    protected String getPageId() {
        return "移库单详情";
    }

    @Override
    protected void initWidget() {
        super.initWidget();

        mTitleTv.setText("移库单详情");
        // The parcelled manifest supplies only the id here; it is replaced by the loaded one in
        // onManifestLoaded.
        manifest = getIntent().getParcelableExtra("extra.manifest");
        addHeaderViews();
        manifestDetailPresenter.loadManifest(manifest.getId());
    }

    private void addHeaderViews() {
        View view = View.inflate(mContext, R.layout.base_detail_title_view, null);
        mContentLl.addView(view);

        view = View.inflate(mContext, R.layout.divider_horizontal_px, null);
        // A fixed height of 1 pixel makes the divider a hairline across the full width.
        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1);
        view.setLayoutParams(lp);
        mContentLl.addView(view);
    }

    private void showDetailInfo() {
        // The first call, after the source name arrives, returns here; the second, after the
        // target name, adds the lines.
        if (TextUtils.isEmpty(sourceWarehouseName) || TextUtils.isEmpty(targetWarehouseName))  {
            return;
        }

        //单号
        String id = manifest.getId();
        if (!TextUtils.isEmpty(id)) {
            addDetailLine("单号: " + id);
        }

        //日期
        long operateTime = manifest.getOperateTime();
        if (operateTime != 0) {
            // Seconds are scaled to milliseconds; a zero time skips the date line entirely.
            String s = DateFormats.formatDate(new Date(operateTime * 1000));
            addDetailLine("日期: " + s);
        }

        //操作人
        String operator = manifest.getOperator();
        if (!TextUtils.isEmpty(operator)) {
            addDetailLine("移库人: " + operator);
        }

        //源仓库
        addDetailLine("源仓库: " + sourceWarehouseName + "  目标仓库: " + targetWarehouseName);

        Manifest.ManifestTransaction[] manifestTransactions = manifest.getManifestTransactions();
        if (manifestTransactions != null) {
            // Counts transaction entries, i.e. distinct items, not quantities moved.
            addDetailLine("共移出" + manifestTransactions.length + "种商品");
        }

    }

    @Override
    public void onManifestIdError() {
        // do nothing
    }

    @Override
    public void onBookInfoLoaded(BookInfo bookInfo) {
        // do nothing
    }

    @Override
    public void onManifestLoaded(Manifest manifest) {
        this.manifest = manifest;
        // Set before the first query so the first result is taken as the source warehouse.
        isLoadingSource = true;
        warehousePresenter.queryWarehouse(String.valueOf(this.manifest.sourceWarehouseID));

        // The transaction list is built in code and appended to the content layout after the
        // header views.
        RecyclerView transactionRecyclerView = new RecyclerView(mContext);
        transactionRecyclerView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        transactionRecyclerView.setLayoutManager(new LinearLayoutManager(mContext, LinearLayoutManager.VERTICAL,
                false));
        transactionRecyclerView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        manifestTransactions = this.manifest.getManifestTransactions();
        // A null transaction array leaves the RecyclerView empty and makes no SKU request.
        if (manifestTransactions != null) {
            transactionAdapter = new MigrateTransactionAdapter(mContext);
            transactionAdapter.setTransactions(manifestTransactions);
            transactionRecyclerView.setAdapter(transactionAdapter);
            manifestDetailPresenter.loadDetailSku(Arrays.asList(manifestTransactions));
        }
        mContentLl.addView(transactionRecyclerView);
    }

    @Override
    public void onCommitResult(boolean isSucceed, String uuid) {
        // do nothing
    }

    @Override
    public void onWarehouseListLoaded(List<Warehouse> warehouses) {
    }

    @Override
    public void onWarehouseLoaded(Warehouse warehouse) {
        // A null warehouse stops the chain: the flag is not flipped, no target query is made and
        // the detail lines are not added.
        if (warehouse != null) {
            // 先查源仓库，再查目标仓库
            if (isLoadingSource) {
                sourceWarehouseName = warehouse.warehouseName;
                // The target is queried only after the source name has arrived, which keeps the
                // two results in order.
                warehousePresenter.queryWarehouse(String.valueOf(manifest.targetWarehouseID));
            } else {
                targetWarehouseName = warehouse.warehouseName;
            }
            // After the source result the flag becomes false so the next result is read as the
            // target; after the target it becomes true again.
            isLoadingSource = !isLoadingSource;
            showDetailInfo();
        }
    }

    @Override
    public void refreshTransactions() {
        // Passes the stored array to the adapter again after the presenter has updated the
        // transactions.
        transactionAdapter.setTransactions(manifestTransactions);
    }

    @Override
    public void print() {

    }


}
