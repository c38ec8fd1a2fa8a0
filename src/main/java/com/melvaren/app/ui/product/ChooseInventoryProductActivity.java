/*
 * Lists stock items for either stock-taking (mode 1) or loss (mode 2), chosen by the mode extra,
 * which defaults to 1. Only stock-taking shows the save button and binds the manifest service;
 * onManifestServiceReady then stores the service and opens a count manifest. Tapping a row asks
 * for the counted amount and adds a counting transaction to that manifest, and save finishes the
 * count manifest. In loss mode this class does not bind the service, and row taps return early
 * while it is null.
 */
package com.melvaren.app.ui.product;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.text.InputType;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import com.melvaren.app.base.BaseListActivity;
import com.melvaren.app.catering.R;
import com.melvaren.app.presenter.IServicePresenter;
import com.melvaren.app.util.MoneyFormatter;
import com.melvaren.app.view.ManifestOpView;
import com.melvaren.lib.common.util.ToastUtils;
import com.melvaren.lib.modcore.model.CountingTransaction;
import com.melvaren.lib.modcore.model.InventoryDetail;
import com.melvaren.lib.modservice.service.ManifestOperateService;
import com.melvaren.useragent.SessionManager;

import java.util.ArrayList;
import java.util.List;

/**
 * 选择要盘点或损耗的原料: 原料及其在默认仓库的库存; 盘点时点一行填实盘数, "保存"存为盘点单
 */
public class ChooseInventoryProductActivity extends BaseListActivity implements ManifestOpView {

    protected IServicePresenter servicePresenter;

    /**
     * Holds the InventoryDetail behind each visible row at the same index. loadRows clears and
     * refills it together with the row texts, so positions from onItemClick index it directly.
     */
    private final List<InventoryDetail> details = new ArrayList<>();
    private ManifestOperateService service;

    /**
     * 1 盘点, 2 损耗
     */
    private static final String EXTRA_MODE = "extra.mode";

    public static void startStockTake(Activity activity) {
        start(activity, 1);
    }

    public static void startLoss(Activity activity) {
        start(activity, 2);
    }

    private static void start(Activity activity, int mode) {
        Intent intent = new Intent(activity, ChooseInventoryProductActivity.class);
        intent.putExtra(EXTRA_MODE, mode);
        activity.startActivity(intent);
    }

    @Override
    protected void initWidget() {
        super.initWidget();
        setTitle(getIntent().getIntExtra(EXTRA_MODE, 1) == 1 ? "原料盘点" : "原料损耗");
        if (getIntent().getIntExtra(EXTRA_MODE, 1) == 1) {
            TextView saveTv = findViewById(R.id.common_title_function_tv);
            saveTv.setText("保存");
            saveTv.setVisibility(View.VISIBLE);
            saveTv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A null service means binding has not completed yet, and zero operations
                    // means no row has been counted; both cases show the same prompt.
                    if (service == null || service.getOperationCount() == 0) {
                        ToastUtils.show(mContext, "请添加盘点商品");
                    } else if (service.finishAddCountManifest()) {
                        ToastUtils.show(mContext, "盘点完成");
                        finish();
                    } else {
                        ToastUtils.show(mContext, "保存失败");
                    }
                }
            });
            servicePresenter.bindManifestOpService();
        }
    }

    @Override
    public void onManifestServiceReady(@NonNull ManifestOperateService service) {
        this.service = service;
        service.startCountManifest();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (service == null) {
            return;
        }
        final InventoryDetail detail = details.get(position);
        final EditText countEt = new EditText(this);
        countEt.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        new AlertDialog.Builder(this).setTitle(detail.productName + " 实盘数").setView(countEt)
                .setNegativeButton("取消", null)
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            // The first transaction the service builds for this detail is reused,
                            // with only its productCount replaced by the typed number; for
                            // example, " 12.5 " is trimmed and becomes 12.5.
                            CountingTransaction transaction = service.getCountingTransactions(detail).get(0);
                            transaction.productCount = Double.parseDouble(countEt.getText().toString().trim());
                            service.addCountingTransaction(transaction);
                        } catch (NumberFormatException e) {
                            ToastUtils.show(mContext, "请填写实盘数");
                        }
                    }
                }).show();
    }

    @Override
    protected List<String> loadRows() {
        List<String> rows = new ArrayList<>();
        details.clear();
        for (InventoryDetail detail : SessionManager.getInstance(this).getCurrentSession().getServiceManager()
                .getInventoryService().getInventory(0)) {
            // Only details with goodsType 1 become rows, taken from the inventory for warehouse id
            // 0. Each row shows the name, the formatted stock count and the unit, and the unit is
            // omitted when null.
            if (detail.goodsType == 1) {
                details.add(detail);
                rows.add(detail.productName + "  库存 " + MoneyFormatter.formatNumber(detail.stockCount)
                        + (detail.productUnit == null ? "" : detail.productUnit));
            }
        }
        return rows;
    }

    @Override
    protected String getPageId() {
        return "ChooseInventoryProductActivity";
    }
}
