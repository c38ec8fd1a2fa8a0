/*
 * Lists dishes and toggles their sold-out state through the product service. A boolean extra sets
 * one of two modes and defaults to sold-out. loadRows filters the dish query by the service's
 * sold-out id set. onItemClick writes the new state for the tapped dish and then calls refresh.
 */
package com.melvaren.app.ui.product;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.AdapterView;

import com.melvaren.app.base.BaseListActivity;
import com.melvaren.lib.common.util.ToastUtils;
import com.melvaren.lib.modcore.ProductService;
import com.melvaren.lib.modcore.model.Product;
import com.melvaren.lib.modservice.util.CursorParser;
import com.melvaren.useragent.SessionManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * 菜品沽清: 列出可沽清(或已沽清)的菜品, 点一道即沽清(或取消沽清)
 */
public class CuisineSoldOutActivity extends BaseListActivity {

    private static final String EXTRA_SOLD_OUT = "extra.soldOut";

    /**
     * The dishes behind the visible rows, in the same order, cleared and refilled together with
     * the row texts.
     */
    private final List<Product> cuisines = new ArrayList<>();

    public static void startSoldOut(Activity activity) {
        start(activity, true);
    }

    public static void startCancelSoldOut(Activity activity) {
        start(activity, false);
    }

    private static void start(Activity activity, boolean soldOut) {
        Intent intent = new Intent(activity, CuisineSoldOutActivity.class);
        intent.putExtra(EXTRA_SOLD_OUT, soldOut);
        activity.startActivity(intent);
    }

    private boolean isSoldOutMode() {
        return getIntent().getBooleanExtra(EXTRA_SOLD_OUT, true);
    }

    /**
     * Looked up from the current session on every call rather than cached.
     */
    private ProductService productService() {
        return SessionManager.getInstance(this).getCurrentSession().getServiceManager().getProductService();
    }

    @Override
    protected void initWidget() {
        super.initWidget();
        setTitle(isSoldOutMode() ? "菜品沽清" : "取消沽清");
    }

    @Override
    protected List<String> loadRows() {
        Set<String> soldOutIds = productService().getSoldOutIds();
        cuisines.clear();
        List<String> rows = new ArrayList<>();
        try (Cursor cursor = productService().queryGoods(2, null)) {
            for (Product product : CursorParser.parseProducts(cursor, true)) {
                // 沽清时列出未沽清的, 取消时列出已沽清的
                if (soldOutIds.contains(product.uuid) != isSoldOutMode()) {
                    cuisines.add(product);
                    rows.add(product.name);
                }
            }
        }
        return rows;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Product product = cuisines.get(position);
        // The mode value itself is written as the new state: true marks the dish sold out and
        // false clears it.
        productService().setSoldOut(product.uuid, isSoldOutMode());
        ToastUtils.show(this, product.name + (isSoldOutMode() ? " 已沽清" : " 已取消沽清"));
        refresh();
    }

    @Override
    protected String getPageId() {
        return "CuisineSoldOutActivity";
    }
}
