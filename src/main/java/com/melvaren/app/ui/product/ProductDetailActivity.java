/*
 * Shows a read-only list describing one stock item passed in as a serializable extra, together
 * with the warehouses to look it up in. loadRows builds type and unit lines, then one stock line
 * per warehouse holding the product. It then adds the purchase and shipment totals, plus an
 * average cost line only when permission 5 is held.
 */
package com.melvaren.app.ui.product;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import com.melvaren.app.base.BaseListActivity;
import com.melvaren.app.util.MoneyFormatter;
import com.melvaren.lib.modcore.InventoryService;
import com.melvaren.lib.modcore.model.InventoryDetail;
import com.melvaren.lib.modcore.model.Warehouse;
import com.melvaren.useragent.AccountSession;
import com.melvaren.useragent.SessionManager;

import java.util.ArrayList;
import java.util.List;

/**
 * 商品的库存详情: 类型、单位、各仓库的库存, 有成本价权限时另显示平均成本价
 */
public class ProductDetailActivity extends BaseListActivity {

    public static void start(Activity activity, InventoryDetail detail, long warehouseId, ArrayList<Warehouse> warehouses) {
        Intent intent = new Intent(activity, ProductDetailActivity.class);
        intent.putExtra("extra.detail", detail);
        intent.putExtra("extra.warehouseId", warehouseId);
        intent.putExtra("extra.warehouses", warehouses);
        activity.startActivity(intent);
    }

    private InventoryDetail getDetail() {
        // Read fresh from the intent on each call. It is null when the extra is missing, which
        // both the title and loadRows check.
        return (InventoryDetail) getIntent().getSerializableExtra("extra.detail");
    }

    @Override
    protected void initWidget() {
        super.initWidget();
        // 没有商品时为空页
        setTitle(getDetail() == null ? "商品详情" : getDetail().productName);
    }

    @Override
    @SuppressWarnings("unchecked")
    protected List<String> loadRows() {
        InventoryDetail detail = getDetail();
        if (detail == null) {
            return new ArrayList<>();
        }
        // An empty or null unit becomes an empty string, so count lines end with no suffix instead
        // of the text null.
        String unit = TextUtils.isEmpty(detail.productUnit) ? "" : detail.productUnit;
        List<String> rows = new ArrayList<>();
        rows.add("类型: " + (TextUtils.isEmpty(detail.categoryName) ? "" : detail.categoryName));
        rows.add("单位: " + unit);
        InventoryService inventoryService = SessionManager.getInstance(this).getCurrentSession().getServiceManager()
                .getInventoryService();
        List<Warehouse> warehouses = (List<Warehouse>) getIntent().getSerializableExtra("extra.warehouses");
        long selectedId = getIntent().getLongExtra("extra.warehouseId", 0);
        // Each warehouse's full inventory is fetched and scanned for a matching productUUID. The
        // warehouse whose id equals the warehouseId extra (default 0) gets a leading dot, and a
        // warehouse without the product adds no line.
        for (Warehouse warehouse : warehouses) {
            for (InventoryDetail stock : inventoryService.getInventory(warehouse.warehouseID)) {
                if (stock.productUUID.equals(detail.productUUID)) {
                    rows.add((warehouse.warehouseID == selectedId ? "● " : "") + warehouse.warehouseName + " 库存: "
                            + MoneyFormatter.formatNumber(stock.stockCount) + unit);
                }
            }
        }
        // The purchase and shipment totals, like the cost price, come from the passed detail and
        // not from the per-warehouse lookup.
        rows.add("进货: " + MoneyFormatter.formatNumber(detail.purchaseCount) + unit);
        rows.add("出货: " + MoneyFormatter.formatNumber(detail.shipmentCount) + unit);
        if (AccountSession.hasPermission(5)) {
            rows.add("平均成本价: " + MoneyFormatter.formatMoney(detail.averageCostPrice));
        }
        return rows;
    }

    @Override
    protected String getPageId() {
        return "ProductDetailActivity";
    }
}
