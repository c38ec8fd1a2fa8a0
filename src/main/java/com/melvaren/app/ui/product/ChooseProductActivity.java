/*
 * Lists goods to pick for purchasing (mode 1), ordering dishes (mode 2) or assembly (mode 3), with
 * the mode extra defaulting to 1. Every mode binds the manifest service in initWidget, and
 * onManifestServiceReady keeps it, opening an assembly only in mode 3. In modes 1 and 2, one tap
 * adds the product's transactions to the pending manifest and hands over to SaleManifestActivity.
 * In mode 3, taps accumulate until the produce button starts manufacturing, whose outcome arrives
 * as a local broadcast.
 */
package com.melvaren.app.ui.product;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.melvaren.app.base.BaseListActivity;
import com.melvaren.app.catering.R;
import com.melvaren.app.presenter.IServicePresenter;
import com.melvaren.app.ui.manifest.SaleManifestActivity;
import com.melvaren.app.util.MoneyFormatter;
import com.melvaren.app.view.ManifestOpView;
import com.melvaren.lib.common.util.ToastUtils;
import com.melvaren.lib.modcore.model.Product;
import com.melvaren.lib.modcore.model.TableUsage;
import com.melvaren.lib.modservice.service.ManifestOperateService;
import com.melvaren.lib.modservice.util.CursorParser;
import com.melvaren.useragent.SessionManager;

import java.util.ArrayList;
import java.util.List;

/**
 * 选择商品: 采购选原料, 销售(点菜)和拆装选菜品; 采购、点菜选中的商品加入录单服务里已开的单, 转到开单页;
 * 拆装时每点一次加一份要组装的菜品, "生产"按用料扣原料、菜品入库
 */
public class ChooseProductActivity extends BaseListActivity implements ManifestOpView {

    protected IServicePresenter servicePresenter;

    /**
     * Products in row order, refilled by loadRows so that tap positions map to the right product.
     */
    private final List<Product> products = new ArrayList<>();
    private ManifestOperateService service;

    /**
     * 1 采购, 2 销售, 3 原料拆装
     */
    private static final String EXTRA_MODE = "extra.mode";

    /**
     * 采购
     */
    public static void start(Context context) {
        start(context, 1, null);
    }

    public static void startPurchase(Activity activity) {
        start(activity, 1, null);
    }

    public static void startDisassembly(Activity activity) {
        start(activity, 3, null);
    }

    /**
     * @param isSale 销售(点菜)
     * @param usage  开台的桌台, 快餐时为null
     */
    public static void start(Context context, boolean isSale, TableUsage usage) {
        // A sale maps to mode 2 and anything else to mode 1. The table name is passed only when a
        // table usage exists, so a fast-food sale carries null.
        start(context, isSale ? 2 : 1, usage == null ? null : usage.tableName);
    }

    private static void start(Context context, int mode, String tableName) {
        Intent intent = new Intent(context, ChooseProductActivity.class);
        intent.putExtra(EXTRA_MODE, mode);
        intent.putExtra("extra.tableName", tableName);
        context.startActivity(intent);
    }

    /**
     * Handles the manufacturing result: on success it closes the screen, and otherwise it shows
     * the description text from the broadcast.
     */
    private final BroadcastReceiver manufacturingReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getBooleanExtra("extra.result", false)) {
                ToastUtils.show(context, "生产完成");
                finish();
            } else {
                ToastUtils.show(context, intent.getStringExtra("extra.resultDesc"));
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered in onCreate and removed in onDestroy, so a result that arrives while the
        // activity is paused still reaches it.
        LocalBroadcastManager.getInstance(this).registerReceiver(manufacturingReceiver,
                new IntentFilter("action.productManufacturing"));
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(manufacturingReceiver);
        super.onDestroy();
    }

    private int getMode() {
        return getIntent().getIntExtra(EXTRA_MODE, 1);
    }

    @Override
    protected void initWidget() {
        super.initWidget();
        int mode = getMode();
        String tableName = getIntent().getStringExtra("extra.tableName");
        // Mode 2 titles include the table name when one was passed; for example, table A5 gives
        // 点菜(A5).
        if (mode == 2) {
            setTitle(tableName == null ? "点菜" : "点菜(" + tableName + ")");
        } else {
            setTitle(mode == 1 ? "采购" : "原料拆装");
        }
        if (mode == 3) {
            TextView makeTv = findViewById(R.id.common_title_function_tv);
            makeTv.setText("生产");
            makeTv.setVisibility(View.VISIBLE);
            makeTv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (service == null || service.getOperationCount() == 0) {
                        ToastUtils.show(mContext, "请选择要组装的菜品");
                    } else {
                        // The service's pending manifest goes to the static manufacturing start.
                        // The screen stays open until the broadcast reports the result.
                        ManifestOperateService.startProductManufacturing(mContext, service.getPendingManifest());
                    }
                }
            });
        }
        servicePresenter.bindManifestOpService();
    }

    @Override
    public void onManifestServiceReady(@NonNull ManifestOperateService service) {
        this.service = service;
        if (getMode() == 3) {
            service.startProductAssemble();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Both branches add the same transactions. Mode 3 stays on this list and shows the
        // service's operation count, while other modes move to the manifest page, passing whether
        // this is a sale, and close this one.
        if (getMode() == 3 && service != null) {
            service.addTransactions(service.getManifestTransactions(products.get(position), null));
            ToastUtils.show(this, "已选" + service.getOperationCount() + "份");
        } else if (service != null) {
            service.addTransactions(service.getManifestTransactions(products.get(position), null));
            SaleManifestActivity.startPrepared(this, getMode() == 2);
            finish();
        }
    }

    @Override
    protected List<String> loadRows() {
        // Modes 2 and 3 both list dishes with their sell price, while mode 1 lists goods by name
        // only. The query type is 2 for dishes and 1 otherwise, and the same flag tells
        // CursorParser how to read the rows.
        boolean cuisine = getMode() != 1;
        List<String> rows = new ArrayList<>();
        products.clear();
        try (Cursor cursor = SessionManager.getInstance(this).getCurrentSession().getServiceManager()
                .getProductService().queryGoods(cuisine ? 2 : 1, null)) {
            products.addAll(CursorParser.parseProducts(cursor, cuisine));
            for (Product product : products) {
                rows.add(cuisine ? product.name + "  ￥" + MoneyFormatter.formatMoney(product.sellPrice) : product.name);
            }
        }
        return rows;
    }

    @Override
    protected String getPageId() {
        return "ChooseProductActivity";
    }
}
