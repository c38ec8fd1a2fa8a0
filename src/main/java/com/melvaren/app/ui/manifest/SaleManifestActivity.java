/*
 * Builds a sale (shipment) or purchase manifest. onCreate loads the product list, wires the two
 * lists and the buttons, registers a local receiver and asks servicePresenter to bind
 * ManifestOperateService. onManifestServiceReady stores the service, starts a new manifest unless
 * the intent says one is prepared or tied to a table, and does the first refresh. After that,
 * product clicks, count edits, discount and erase go through the service. manifestChanged and
 * paymentChanged broadcasts redraw lines and totals through refresh, and an addManifestFinished
 * broadcast that carries a manifest closes the page.
 */
package com.melvaren.app.ui.manifest;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.melvaren.app.application.AppPreferences;
import com.melvaren.app.base.BaseActivity;
import com.melvaren.app.catering.R;
import com.melvaren.app.presenter.IServicePresenter;
import com.melvaren.app.ui.pay.CreditPayActivity;
import com.melvaren.app.ui.pay.MsPayActivity;
import com.melvaren.app.ui.pay.PayCashActivity;
import com.melvaren.app.util.MoneyFormatter;
import com.melvaren.app.view.ManifestOpView;
import com.melvaren.lib.common.util.ToastUtils;
import com.melvaren.lib.modcore.model.Manifest;
import com.melvaren.lib.modcore.model.Product;
import com.melvaren.lib.modcore.model.TableUsage;
import com.melvaren.lib.modservice.service.ManifestOperateService;
import com.melvaren.lib.modservice.util.CursorParser;
import com.melvaren.useragent.SessionManager;

import java.util.ArrayList;
import java.util.List;

/**
 * 描述：开单页. 点商品加入单据, 点一行改数量, 整单打折、抹零, 再选收款方式. 单据由开单服务录入:
 * 桌台的单(编辑、复制或某桌的点菜)由打开本页的一方备好, 否则本页开一张新单; isShipment为true时是出货单.
 * 桌台的单还可以下单(不收款)
 */
public class SaleManifestActivity extends BaseActivity implements ManifestOpView {

    /**
     * Calling bindManifestOpService on it leads to onManifestServiceReady.
     */
    protected IServicePresenter servicePresenter;

    /**
     * Null until onManifestServiceReady; click handlers and refresh check it first and do nothing
     * while it is null.
     */
    private ManifestOperateService service;
    /**
     * A row's index matches its position in the product list, which the click handler uses.
     */
    private final List<Product> products = new ArrayList<>();
    private ArrayAdapter<String> lineAdapter;
    private TextView summaryTv;
    private EditText discountEt;
    private EditText eraseEt;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A result carrying a manifest means it was saved, so the page closes. Without one, a
            // non-empty result description is shown and the page stays open. The other two actions
            // only redraw.
            if ("action.addManifestFinished".equals(intent.getAction())) {
                Manifest manifest = intent.getParcelableExtra("extra.manifest");
                if (manifest != null) {
                    ToastUtils.show(mContext, "开单成功");
                    finish();
                } else if (!TextUtils.isEmpty(intent.getStringExtra("extra.resultDesc"))) {
                    ToastUtils.show(mContext, intent.getStringExtra("extra.resultDesc"));
                }
            } else {
                refresh();
            }
        }
    };

    public static void start(Context context, boolean isShipment) {
        start(context, null, isShipment);
    }

    public static void start(Context context, TableUsage tableUsage, boolean isShipment) {
        Intent intent = new Intent(context, SaleManifestActivity.class);
        // Only the table usage's orderID is passed. It stays null without a table, and
        // onManifestServiceReady reads null as a reason to start a new manifest.
        intent.putExtra("extra.tableUsage", tableUsage == null ? null : tableUsage.orderID);
        intent.putExtra("extra.isShipment", isShipment);
        context.startActivity(intent);
    }

    /**
     * 单已由打开本页的一方在录单服务里开好(选好商品的采购、点菜)
     */
    public static void startPrepared(Context context, boolean isShipment) {
        Intent intent = new Intent(context, SaleManifestActivity.class);
        intent.putExtra("extra.prepared", true);
        intent.putExtra("extra.isShipment", isShipment);
        context.startActivity(intent);
    }

    private boolean isShipment() {
        // With no extra the page acts as a shipment.
        return getIntent().getBooleanExtra("extra.isShipment", true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sale_manifest);
        findWidget();
        mTitleTv.setText(isShipment() ? "出货开单" : "进货开单");
        summaryTv = findViewById(R.id.sale_summary_tv);
        discountEt = findViewById(R.id.sale_discount_et);
        eraseEt = findViewById(R.id.sale_erase_et);

        // 出货卖菜品, 进货进原料
        boolean cuisine = isShipment();
        List<String> names = new ArrayList<>();
        // Shipments list goods of type 2 parsed as dishes, purchases list type 1;
        // try-with-resources closes the cursor.
        try (Cursor cursor = SessionManager.getInstance(this).getCurrentSession().getServiceManager()
                .getProductService().queryGoods(cuisine ? 2 : 1, null)) {
            products.addAll(CursorParser.parseProducts(cursor, cuisine));
        }
        for (Product product : products) {
            // The label shows sellPrice for both shipments and purchases.
            names.add(product.name + "  ￥" + MoneyFormatter.formatMoney(product.sellPrice));
        }
        ListView productLv = findViewById(R.id.sale_product_lv);
        productLv.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
        productLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (service != null) {
                    // Clicks made before the service is bound are dropped.
                    service.addTransactions(service.getManifestTransactions(products.get(position), null));
                }
            }
        });
        lineAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
        ListView lineLv = findViewById(R.id.sale_line_lv);
        lineLv.setAdapter(lineAdapter);
        lineLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                showCountDialog(position);
            }
        });
        setListener();

        // Registered before binding, so broadcasts sent once the service is live are received.
        IntentFilter filter = new IntentFilter("action.manifestChanged");
        filter.addAction("action.paymentChanged");
        filter.addAction("action.addManifestFinished");
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);
        servicePresenter.bindManifestOpService();
    }

    @Override
    protected void setListener() {
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (service == null) {
                    return;
                }
                int id = v.getId();
                // Discount and erase are handled before the empty-manifest check, so they run even
                // with no lines.
                if (id == R.id.sale_discount_btn) {
                    double discount = parse(discountEt);
                    // Accepts values in (0, 1], e.g. 0.85. 0, a blank field (which parses as 0)
                    // and 1.2 are all rejected.
                    if (discount <= 0 || discount > 1) {
                        ToastUtils.show(mContext, "折扣应在0到1之间");
                    } else {
                        service.applyDiscount(discount);
                    }
                } else if (id == R.id.sale_erase_btn) {
                    // Erase subtracts from the amount after discount: a due of 105.6 with 0.6
                    // entered sets the total to 105.0. A blank field erases nothing.
                    double due = service.getOperationAmount() - service.getDiscountAmount();
                    service.setTotalPrice(due - parse(eraseEt));
                    service.submitOperation();
                } else if (service.getOperationCount() == 0) {
                    ToastUtils.show(mContext, "请添加商品");
                } else if (id == R.id.sale_cash_btn) {
                    PayCashActivity.start(mContext);
                } else if (id == R.id.sale_credit_btn) {
                    CreditPayActivity.start(mContext);
                } else if (id == R.id.sale_scan_btn) {
                    // The scan pay account is set on the service before the pay screen opens.
                    service.setPayAccount("1002001", "扫码支付");
                    MsPayActivity.start(mContext);
                } else if (id == R.id.sale_order_btn) {
                    // 下单: 不收款, 稍后从查看订单结账; 副收银机上经主收银机保存, 可打印厨打单
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // Runs on its own thread, off the UI thread.
                            service.finishOnlinePayment(AppPreferences.isKeyShipmentCanPrint());
                        }
                    }).start();
                }
            }
        };
        findViewById(R.id.sale_discount_btn).setOnClickListener(listener);
        findViewById(R.id.sale_erase_btn).setOnClickListener(listener);
        findViewById(R.id.sale_cash_btn).setOnClickListener(listener);
        findViewById(R.id.sale_credit_btn).setOnClickListener(listener);
        findViewById(R.id.sale_scan_btn).setOnClickListener(listener);
        findViewById(R.id.sale_order_btn).setOnClickListener(listener);
    }

    private static double parse(EditText editText) {
        String text = editText.getText().toString().trim();
        // Empty text or a lone "." (both can occur while typing a decimal) reads as 0.
        return TextUtils.isEmpty(text) || ".".equals(text) ? 0 : Double.parseDouble(text);
    }

    /**
     * 改一行的数量; 0 为删去该行
     */
    private void showCountDialog(final int position) {
        // position comes from the line list, which refresh fills from the pending manifest's rows
        // in order, so it indexes this list.
        final List<Manifest.ManifestTransaction> transactions = service.getTransactions();
        final EditText countEt = new EditText(this);
        countEt.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        countEt.setText(MoneyFormatter.formatNumber(transactions.get(position).getProductCount()));
        new AlertDialog.Builder(this).setTitle("数量").setView(countEt).setNegativeButton("取消", null)
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        double count = parse(countEt);
                        // Zero or blank removes the row instead of setting its count to 0.
                        if (count <= 0) {
                            service.removeTransactionAt(position);
                        } else {
                            transactions.get(position).setProductCount(count);
                            // The edited rows are sent back as a new list copy.
                            service.updateTransactions(new ArrayList<>(transactions));
                        }
                    }
                }).show();
    }

    private void refresh() {
        // 单据保存(工作线程)会随时清掉服务里录入中的单: 只取一次, 检查和列出都用这一张
        Manifest pending = service == null ? null : service.getPendingManifest();
        // Also skipped while finishing, e.g. after the success broadcast.
        if (pending == null || isFinishing()) {
            return;
        }
        lineAdapter.clear();
        for (Manifest.ManifestTransaction transaction : pending.manifestTransactions) {
            lineAdapter.add(transaction.getProductName() + " ×" + MoneyFormatter.formatNumber(transaction.getProductCount())
                    + "  ￥" + MoneyFormatter.formatMoney(transaction.getProductCount() * transaction.getProductPrice()));
        }
        double amount = service.getOperationAmount();
        // Due is debt plus received; the discount shown is the difference, so an amount of 120
        // with a due of 100 shows 20 off.
        double due = service.getDebtAmount() + service.getReceivedAmount();
        summaryTv.setText("合计 ￥" + MoneyFormatter.formatMoney(amount) + "  优惠 ￥"
                + MoneyFormatter.formatMoney(amount - due) + "  应收 ￥" + MoneyFormatter.formatMoney(due));
    }

    @Override
    public void onManifestServiceReady(@NonNull ManifestOperateService service) {
        this.service = service;
        // 桌台的单已由打开本页的一方备好
        if (getIntent().getStringExtra("extra.tableUsage") == null && !getIntent().getBooleanExtra("extra.prepared", false)) {
            // 1 starts a shipment and 0 starts a purchase.
            service.startManifest(isShipment() ? 1 : 0);
        }
        // 桌台的单可以先下单, 稍后结账
        findViewById(R.id.sale_order_btn).setVisibility(service.getDiningTableId() == -1L ? View.GONE : View.VISIBLE);
        refresh();
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registration in onCreate, so the receiver does not outlive the page.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        super.onDestroy();
    }

    @Override
    protected String getPageId() {
        return "开单";
    }
}
