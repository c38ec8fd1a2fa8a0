/*
 * Puts a cuisine or product on shelf through SmallShopService with a stock count for each item, or
 * takes every item off. onCreate registers a local receiver for "action.shelfOnProduct" and asks
 * the presenter to load the entry by uuid. onProductLoaded then adds one count input per product
 * item, in productItems order. A click on either button builds SmallShopSku records from those
 * inputs, shows a loading dialog and hands them over as a JSON list. The broadcast result
 * dismisses the dialog and either finishes the page or shows a message. The receiver is
 * unregistered in onDestroy.
 */
package com.melvaren.app.ui.product;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.melvaren.app.base.BaseActivity;
import com.melvaren.app.catering.R;
import com.melvaren.app.presenter.product.IProductPresenter;
import com.melvaren.app.util.DialogUtils;
import com.melvaren.app.util.MoneyFormatter;
import com.melvaren.app.view.product.IProductView;
import com.melvaren.app.widget.LoadingDialogs;
import com.melvaren.lib.common.util.ToastUtils;
import com.melvaren.lib.modcore.model.Cuisine;
import com.melvaren.lib.modcore.model.Product;
import com.melvaren.lib.modcore.model.ProductItem;
import com.melvaren.lib.modcore.model.ProductUnit;
import com.melvaren.lib.modservice.service.SmallShopService;
import com.melvaren.useragent.SessionManager;
import com.melvaren.useragent.bean.smallshop.SmallShopSku;
import com.melvaren.useragent.result.SmallShopResult;

import java.util.ArrayList;
import java.util.List;

/**
 * 菜品在小麦铺上架(每个SKU填上架数量)、下架(全部SKU)
 */
public class ProductShelfOnActivity extends BaseActivity implements IProductView, View.OnClickListener {

    protected IProductPresenter productPresenter;
    private LinearLayout skuLayout;
    private Product product;
    /**
     * One input per product item, index-aligned with product.productItems; onClick pairs them by
     * that index.
     */
    private final List<EditText> countEts = new ArrayList<>();
    /**
     * Kept as a field so both the receiver and onDestroy can dismiss it.
     */
    private Dialog loadingDialog;

    private final BroadcastReceiver shelfReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            DialogUtils.dismiss(loadingDialog);
            // A null result is shown as "not logged in"; a failed result shows its own message and
            // leaves the page open.
            SmallShopResult result = (SmallShopResult) intent.getSerializableExtra("result");
            if (result != null && result.success) {
                ToastUtils.show(mContext, "操作成功");
                finish();
            } else {
                ToastUtils.show(mContext, result == null ? "请先登录" : result.message);
            }
        }
    };

    public static void start(Context context, String cuisineUuid, boolean isCuisine) {
        Intent intent = new Intent(context, ProductShelfOnActivity.class);
        intent.putExtra("extra.cuisineUuid", cuisineUuid);
        intent.putExtra("extra.isCuisine", isCuisine);
        context.startActivity(intent);
    }

    @Override
    protected String getPageId() {
        return "ProductShelfOnActivity";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shelf_product);
        findWidget();
        initWidget();
        setListener();
        LocalBroadcastManager.getInstance(this).registerReceiver(shelfReceiver, new IntentFilter("action.shelfOnProduct"));
        String uuid = getIntent().getStringExtra("extra.cuisineUuid");
        // A missing isCuisine extra defaults to true, so the cuisine query is used.
        if (getIntent().getBooleanExtra("extra.isCuisine", true)) {
            productPresenter.queryOneCuisine(uuid);
        } else {
            productPresenter.queryOneProduct(uuid);
        }
    }

    @Override
    protected void findWidget() {
        super.findWidget();
        skuLayout = findViewById(R.id.shelf_sku_ly);
    }

    @Override
    protected void initWidget() {
        super.initWidget();
        mTitleTv.setText("小麦铺上架");
    }

    @Override
    protected void setListener() {
        super.setListener();
        findViewById(R.id.shelf_on_tv).setOnClickListener(this);
        findViewById(R.id.shelf_off_tv).setOnClickListener(this);
    }

    @Override
    protected void onDestroy() {
        // Unregistered first so no result arrives after the page is torn down.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(shelfReceiver);
        DialogUtils.dismiss(loadingDialog);
        super.onDestroy();
    }

    @Override
    public void onCuisineLoaded(Cuisine cuisine) {
        // A Cuisine is handled as a Product here, so both kinds of load build rows the same way.
        onProductLoaded(cuisine);
    }

    @Override
    public void onProductLoaded(Product loaded) {
        product = loaded;
        for (ProductItem item : product.productItems) {
            View row = LayoutInflater.from(this).inflate(R.layout.item_shelf_sku, skuLayout, false);
            // The label is the product name, then "(skuName)" when a SKU name is set, then the
            // formatted price, "/" and the unit name.
            String name = product.name + (TextUtils.isEmpty(item.skuName) ? "" : "(" + item.skuName + ")");
            ((TextView) row.findViewById(R.id.item_shelf_sku_name_tv)).setText(
                    name + " " + MoneyFormatter.formatMoney(item.itemPrice) + "/" + item.unitName);
            countEts.add((EditText) row.findViewById(R.id.item_shelf_sku_count_et));
            skuLayout.addView(row);
        }
    }

    @Override
    public void showError(String errorMessage) {
        ToastUtils.show(this, errorMessage);
        // A failed load closes the page, since there is nothing to put on shelf.
        finish();
    }

    @Override
    public void onClick(View v) {
        // Clicks are ignored until the product has loaded.
        if (product == null) {
            return;
        }
        // Any clicked view other than the on button means taking the product off shelf.
        boolean on = v.getId() == R.id.shelf_on_tv;
        String categoryName = categoryName(product.categoryUUID);
        List<SmallShopSku> skus = new ArrayList<>();
        for (int i = 0; i < product.productItems.length; i++) {
            ProductItem item = product.productItems[i];
            String count = countEts.get(i).getText().toString().trim();
            // When putting on shelf, items with an empty or non-positive count are skipped; taking
            // off sends every item with inventory 0. For example, counts "3", "" and "0" send only
            // the first item.
            if (on && (count.isEmpty() || Double.parseDouble(count) <= 0)) {
                continue;
            }
            SmallShopSku sku = new SmallShopSku();
            sku.skuId = String.valueOf(item.itemId);
            sku.goodsId = product.uuid;
            sku.goods = product.name;
            sku.category = categoryName;
            sku.categoryId = product.categoryUUID;
            sku.unit = item.unitName;
            sku.unitId = item.unitUUID;
            sku.skuValueNames = item.skuName;
            // The price is sent in cents: 12.5 becomes 1250, and 12.345 rounds to 1235 (Math.round
            // rounds halves up).
            sku.price = Math.round(item.itemPrice * 100);
            sku.onShelf = on ? 1 : 0;
            sku.inventory = on ? Double.parseDouble(count) : 0;
            skus.add(sku);
        }
        // When putting on shelf, this means no count was positive. When taking off, it happens
        // only if the product has no items.
        if (skus.isEmpty()) {
            ToastUtils.show(this, "请填写上架数量");
            return;
        }
        // The dialog stays up until the broadcast arrives or the page is destroyed.
        loadingDialog = LoadingDialogs.show(this, on ? "上架中..." : "下架中...");
        SmallShopService.startShelfOnProduct(this, JSON.toJSONString(skus), product);
    }

    /**
     * Scans every category for a matching uuid and returns its name, or "" when none matches;
     * try-with-resources closes the cursor.
     */
    private String categoryName(String uuid) {
        try (Cursor cursor = SessionManager.getInstance(this).getCurrentSession().getServiceManager()
                .getCategoryService().queryCategories()) {
            while (cursor.moveToNext()) {
                if (cursor.getString(cursor.getColumnIndex("uuid")).equals(uuid)) {
                    return cursor.getString(cursor.getColumnIndex("name"));
                }
            }
        }
        return "";
    }

    @Override
    public void onDeleteResult(boolean success) {
    }

    @Override
    public void onProductUnitsLoaded(List<ProductUnit> units) {
    }

    @Override
    public void onProductListLoaded(List<Product> products) {
    }
}
