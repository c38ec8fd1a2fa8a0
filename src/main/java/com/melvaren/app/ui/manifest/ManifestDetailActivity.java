/*
 * Shows one manifest's details in a RecyclerView, starting either from a parcelled Manifest or
 * from an id string that the detail presenter loads. Both paths meet in onManifestLoaded, which
 * installs the adapter, merges the transactions of the manifest and its return manifests for SKU
 * loading, optionally requests the source warehouse and seat usage (each gated by a boolean
 * resource), and finally requests book info. The warehouse and table-usage callbacks patch the
 * adapter's last and first items. The title bar's function icon leads to printing when a
 * preference allows it; print() passes whatever book info is stored, which stays null until
 * onBookInfoLoaded has run.
 */
package com.melvaren.app.ui.manifest;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.melvaren.app.adapter.ManifestDetailAdapter;
import com.melvaren.app.application.AppPreferences;
import com.melvaren.app.base.BaseActivity;
import com.melvaren.app.presenter.IManifestDetailPresenter;
import com.melvaren.app.presenter.IWareHousePresenter;
import com.melvaren.app.presenter.table.ITableUsagePresenter;
import com.melvaren.app.print.ReceiptPrintManager;
import com.melvaren.app.ui.res.R;
import com.melvaren.app.util.DialogUtils;
import com.melvaren.app.view.ManifestDetailView;
import com.melvaren.app.view.ServiceView;
import com.melvaren.app.view.table.TableUsageView;
import com.melvaren.app.widget.ButtonTouchListener;
import com.melvaren.app.widget.LoadingDialogs;
import com.melvaren.lib.common.util.ToastUtils;
import com.melvaren.lib.modcore.model.BookInfo;
import com.melvaren.lib.modcore.model.Manifest;
import com.melvaren.lib.modcore.model.TableUsage;
import com.melvaren.lib.modcore.model.Warehouse;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ManifestDetailActivity extends BaseActivity implements View.OnClickListener, ManifestDetailView,
        ServiceView, TableUsageView {

    /**
     * All three presenters are dereferenced without null checks: the detail presenter on every
     * successful load, the other two whenever their resource flags are on, so they must be set
     * before initWidget runs.
     */
    protected IManifestDetailPresenter manifestDetailPresenter;
    protected ITableUsagePresenter tableUsagePresenter;
    protected IWareHousePresenter warehousePresenter;

    private TextView idTv;
    private RecyclerView detailRecyclerView;
    private ManifestDetailAdapter detailAdapter;

    private View backButton;

    private ImageView functionImage;
    private TextView titleTv;
    /**
     * Starts empty and is replaced in onCreate; an empty or null result ends the activity. It is
     * also the key that seat-usage results must match.
     */
    private String manifestId = "";
    /**
     * Null until it comes from the intent or from the presenter; while null, tapping print does
     * nothing.
     */
    private Manifest manifest;
    private BookInfo bookInfo;
    /**
     * Shown in initWidget and dismissed by the id-error, book-info and manifest callbacks as well
     * as by onDestroy, so whichever comes first closes it.
     */
    private Dialog loadingDialog;

    /**
     * startActivity
     * @param context 环境
     * @param id manifest id
     * @param manifestType 单据类型
     */
    public static void start(Context context, String id, int manifestType) {
        Intent intent = new Intent(context, ManifestDetailActivity.class);
        intent.putExtra("manifestId", id);
        intent.putExtra("manifestType", manifestType);
        context.startActivity(intent);
    }

    /**
     * Passing the whole manifest lets onCreate take the id from it and lets initWidget skip the
     * network load.
     */
    public static void start(Context context, Manifest manifest) {
        Intent intent = new Intent(context, ManifestDetailActivity.class);
        intent.putExtra("manifest", manifest);
        context.startActivity(intent);
    }


    private void initData() {
    }

    private void loadSkuDetails() {
        // The fixed-size list from Arrays.asList is copied into an ArrayList because addAll below
        // would otherwise throw. Example: 3 own transactions plus two return manifests with 1 each
        // give a list of 5, own entries first.
        List<Manifest.ManifestTransaction> transactions = new ArrayList<>(Arrays.asList(manifest.manifestTransactions));
        Manifest[] returnManifests = manifest.returnManifests;
        for (Manifest returnManifest : returnManifests) {
            transactions.addAll(Arrays.asList(returnManifest.manifestTransactions));
        }

        // When the presenter has filled in SKU data, refreshTransactions redraws the whole
        // adapter.
        manifestDetailPresenter.loadDetailSku(transactions);
    }

    /**
     * 货单的id不合法回调
     */
    @Override
    public void onManifestIdError() {
        DialogUtils.dismiss(loadingDialog);
        ToastUtils.show(ManifestDetailActivity.this, "货单号有误");
    }

    @Override
    public void onBookInfoLoaded(BookInfo bookInfo) {
        DialogUtils.dismiss(loadingDialog);
        this.bookInfo = bookInfo;
    }

    /**
     * 货单加载完毕
     *
     * @param manifest 货单
     */
    @Override
    public void onManifestLoaded(Manifest manifest) {
        // The dialog is dismissed before the null check, so a null result leaves an empty list
        // with no message.
        DialogUtils.dismiss(loadingDialog);
        if (manifest != null) {
            this.manifest = manifest;
            // A fresh adapter is built on each call, replacing any earlier one together with its
            // warehouse and seat data.
            detailAdapter = new ManifestDetailAdapter(mContext, manifest);
            detailRecyclerView.setAdapter(detailAdapter);
            loadSkuDetails();
            Resources resources = mContext.getResources();
            if (resources.getBoolean(R.bool.manifest_detail_show_warehouse)) {
                // The numeric source warehouse id is sent as a string; the answer arrives in
                // onWarehouseLoaded.
                warehousePresenter.queryWarehouse(String.valueOf(this.manifest.sourceWarehouseID));
            }
            if (resources.getBoolean(R.bool.manifest_detail_load_table_usage)) {
                // Queried by manifestId rather than by a field of the loaded manifest, so
                // onTableUsagesLoaded can compare orderID against the same value.
                tableUsagePresenter.queryTableUsage(manifestId);//查询座位使用信息
            }

            // Requested last; its callback stores the BookInfo that print() needs.
            manifestDetailPresenter.loadBookInfo();
        }
    }

    @Override
    public void onCommitResult(boolean success, String message) {

    }

    @Override
    public void onTableUsageCommitResult(boolean success, String message, TableUsage tableUsage) {

    }


    @Override
    public void onWarehouseListLoaded(List<Warehouse> warehouses) {
        // do nothing
    }

    @Override
    public void onWarehouseLoaded(Warehouse warehouse) {
        // The adapter only exists after a non-null manifest has loaded, so an earlier warehouse
        // result is dropped.
        if (detailAdapter != null) {
            detailAdapter.setWarehouseName(warehouse.warehouseName);
            // The warehouse name lives in the adapter's last item, so only that position is
            // rebound.
            detailAdapter.notifyItemChanged(detailAdapter.getItemCount() - 1);
        }
    }


    /**
     * 不支持打印
     */
    public void showNotPrintable() {
        ToastUtils.show(mContext, "货单详情已被设备为不可打印");
    }

    @Override
    public void onDeleteResult(boolean success, String message) {
        // do nothing
    }

    @Override
    public void onTableUsageDeleteResult(boolean success, String message, TableUsage tableUsage) {
        //do nothing
    }

    @Override
    public void refreshTransactions() {
        // Guarded because SKU loading may report back before any adapter has been set.
        if(detailAdapter != null) {
            detailAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onTableUsagesLoaded(List<TableUsage> tableUsageList) {
        //只取第一条使用信息，其orderID与货单号一致时才使用
        if (detailAdapter != null && !tableUsageList.isEmpty()){
            // Only the first entry is checked: if its orderID differs from manifestId the whole
            // list is ignored, even when a later entry matches.
            TableUsage tableUsage = tableUsageList.get(0);
            if(tableUsage.orderID.equals(manifestId)){
                detailAdapter.setTableUsage(tableUsage);
                // Seat usage is shown in the adapter's first item, so only position 0 is rebound.
                detailAdapter.notifyItemChanged(0);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_manifest_detail_new);

        // A parcelled manifest takes precedence; the "manifestId" extra is read only when it is
        // absent.
        manifest = getIntent().getParcelableExtra("manifest");
        if (manifest == null) {
            manifestId = getIntent().getStringExtra("manifestId");
        } else {
            manifestId = manifest.getId();
        }

        if (TextUtils.isEmpty(manifestId)) {
            // The error toast is shown and the activity finishes before any widget is found, so no
            // presenter call is made.
            onManifestIdError();
            finish();
        } else {
            initData();
            findWidget();
            initWidget();
            setListener();
        }
    }

    @Override
    protected void onDestroy() {
        // Dismissed here so a dialog still showing when the activity is destroyed does not outlive
        // its window.
        DialogUtils.dismiss(loadingDialog);
        super.onDestroy();
    }

    @Override
    protected void findWidget() {
        super.findWidget();
        idTv = (TextView) findViewById(R.id.new_manifest_detail_id_tv);
        detailRecyclerView = (RecyclerView) findViewById(R.id.new_manifest_detail_rv);
        backButton = findViewById(R.id.common_title_back_btn);
        functionImage = (ImageView) findViewById(R.id.common_title_function_iv);
        titleTv = (TextView) findViewById(R.id.common_title_content_tv);

    }

    @Override
    protected String getPageId() {
        return "货单详情";
    }

    @Override
    protected void initWidget() {
        super.initWidget();
        titleTv.setText(getString(R.string.manifest_detail_title));
        // The format resource receives manifestId as its single argument.
        String idStr = String.format(getString(R.string.manifest_detail_manifest_id), manifestId);
        idTv.setText(idStr);
        functionImage.setVisibility(View.VISIBLE);
        functionImage.setImageResource(R.drawable.manifest_detail_blue_tooth_print);

        // Shown before either path; with a parcelled manifest, onManifestLoaded dismisses it
        // synchronously on the next line.
        loadingDialog = LoadingDialogs.show(mContext, "加载中");
        if (manifest != null) {
            // This runs before the layout manager is set below, so the adapter is attached to a
            // RecyclerView that has no layout manager yet.
            onManifestLoaded(manifest);
        } else {
            manifestDetailPresenter.loadManifest(manifestId);
        }
        detailRecyclerView.setLayoutManager(new LinearLayoutManager(mContext, LinearLayoutManager.VERTICAL, false));
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        if (viewId == R.id.common_title_back_btn) {
            onBackPressed();
        } else if (viewId == R.id.common_title_function_iv) {
            //蓝牙打印
            if (!AppPreferences.isKeyManifestDetailCanPrint()){
                showNotPrintable();
                return;
            }
            if (manifest != null) {
                // The presenter prepares the print data; printing itself happens through print().
                manifestDetailPresenter.preparePrintData(manifest);
            }
        }
    }

    @Override
    protected void setListener() {
        super.setListener();
        // One touch listener instance is shared by both title-bar buttons.
        ButtonTouchListener buttonTouchListener = new ButtonTouchListener();
        backButton.setOnClickListener(this);
        backButton.setOnTouchListener(buttonTouchListener);
        functionImage.setOnClickListener(this);
        functionImage.setOnTouchListener(buttonTouchListener);
    }

    @Override
    public void print() {
        // The constant 3 and the two nulls are passed as they stand; a false return means no
        // usable printer was found.
        if (!ReceiptPrintManager.getInstance().print(3, bookInfo, manifest, null, null)) {
            ToastUtils.show(mContext, "暂无可用的打印机");
        }
    }
}
