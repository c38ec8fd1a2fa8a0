/*
 * Keeps one warehouse's inventory in memory and shows filtered, sorted copies of it to a
 * ProductListView. queryInventory reloads the rows and each row's SKU, resets the filters and
 * shows the full list. Each search* call changes one filter and reruns filter over the cached
 * rows, so filters combine. Every call runs synchronously on the caller's thread and uses mView,
 * so none may follow onDestroyView.
 */
package com.melvaren.app.presenter.impl.inventory;

import android.database.Cursor;
import android.text.TextUtils;

import com.melvaren.app.bean.PinYinInventoryDetail;
import com.melvaren.app.bean.SkuBean;
import com.melvaren.app.presenter.BasePresenter;
import com.melvaren.app.presenter.IInventoryPresenter;
import com.melvaren.app.view.ProductListView;
import com.melvaren.lib.modcore.ServiceManager;
import com.melvaren.lib.modcore.model.Category;
import com.melvaren.lib.modcore.model.InventoryDetail;
import com.melvaren.lib.modcore.model.Product;
import com.melvaren.lib.modcore.model.SKUValue;
import com.melvaren.lib.modservice.dao.ICategoryDaoImpl;
import com.melvaren.lib.modservice.util.CursorParser;
import com.melvaren.useragent.SessionManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 描述：库存列表. queryInventory读出一个仓库的存货; 分类、数量、类型、规格、名称的筛选同时生效, 再按所选排序
 */
public class InventoryPresenter extends BasePresenter implements IInventoryPresenter {

    private ProductListView mView;

    /**
     * Rows from the last queryInventory, in service order; filter never changes this list, it
     * copies the rows that match.
     */
    private final List<PinYinInventoryDetail> details = new ArrayList<>();
    /**
     * The SKU of each cached product, keyed by product UUID; a product that appears on two rows
     * keeps the SKU of its later row.
     */
    private final Map<String, SkuBean> productSkus = new HashMap<>();
    private String categoryName;
    private int sizeType;
    /**
     * 6 means unsorted. 0 for sizeType and productType, and null for categoryName, sku and
     * inputName, all mean no filter.
     */
    private int sortType = 6;
    private int productType;
    private SkuBean sku;
    private String inputName;

    public InventoryPresenter(ProductListView view) {
        super(view);
        mView = view;
    }

    private ServiceManager services() {
        return SessionManager.getInstance(mContext).getCurrentSession().getServiceManager();
    }

    @Override
    public void queryThisMonthPurchaseAmount() {
        // Always shows 0; no amount is read here or in queryThisMonthShipmentAmount.
        mView.showThisMonthPurchaseAmount(0);
    }

    @Override
    public void queryThisMonthShipmentAmount() {
        mView.showThisMonthShipmentAmount(0);
    }

    @Override
    public void queryInventory(String categoryName, String keyword, long warehouseId) {
        details.clear();
        productSkus.clear();
        // Makes one SKU lookup for every row that has a SKU UUID.
        for (InventoryDetail detail : services().getInventoryService().getInventory(warehouseId)) {
            SkuBean skuBean = loadSku(detail.skuUUID);
            productSkus.put(detail.productUUID, skuBean);
            details.add(new PinYinInventoryDetail(detail, !SkuBean.isEmpty(skuBean)));
        }
        // An empty name clears the category filter here, but "全部" is kept as a literal category,
        // unlike in searchInventoryByCategory.
        this.categoryName = TextUtils.isEmpty(categoryName) ? null : categoryName;
        this.inputName = keyword;
        // Size, type and SKU filters and the sort are reset, so a fresh query keeps only its
        // category and keyword.
        sizeType = 0;
        sortType = 6;
        productType = 0;
        sku = null;
        mView.showInventoryList(filter());
    }

    @Override
    public void queryTotalInventoryAmount(long warehouseId) {
        double total = 0;
        for (InventoryDetail detail : services().getInventoryService().getInventory(warehouseId)) {
            // Adds stock count times average cost for each row, so negative stock lowers the
            // total. Example: rows 10 × 2.5 and -2 × 3.0 give 25 - 6 = 19.
            total += detail.stockCount * detail.averageCostPrice;
        }
        mView.showTotalInventoryAmount(total);
    }

    private SkuBean loadSku(String skuUUID) {
        // A row without a SKU UUID gets an empty SkuBean without running a query.
        if (TextUtils.isEmpty(skuUUID)) {
            return new SkuBean();
        }
        try (Cursor cursor = services().getSKUService().querySkuValuesBySku(skuUUID)) {
            return SkuBean.newSkuBean(CursorParser.parseSkuValues(cursor));
        }
    }

    @Override
    public void loadSkuData(String productId) {
        SkuBean skuBean = productSkus.get(productId);
        // A product missing from the last queryInventory gets an empty SkuBean instead of null.
        mView.showSkuData(skuBean == null ? new SkuBean() : skuBean);
    }

    @Override
    public void queryGeneralProducts() {
        // Goods type 1 here and 2 in queryCuisineProducts are the codes that filter compares with
        // goodsType for productType.
        try (Cursor cursor = services().getProductService().queryGoods(1, null)) {
            mView.showGeneralProducts(CursorParser.parseProducts(cursor, false));
        }
    }

    @Override
    public void queryCuisineProducts() {
        try (Cursor cursor = services().getProductService().queryGoods(2, null)) {
            mView.showCuisineProducts(CursorParser.parseProducts(cursor, true));
        }
    }

    @Override
    public void queryCategoryNameList() {
        List<String> names = new ArrayList<>();
        try (Cursor cursor = services().getCategoryService().queryCategories()) {
            for (Category category : ICategoryDaoImpl.parseCategories(cursor)) {
                names.add(category.name);
            }
        }
        mView.showCategoryNames(names);
    }

    @Override
    public void querySkuTypeAndSkuValue() {
        List<SKUValue> values = new ArrayList<>();
        // Each SKU type opens its own value cursor, which is closed before the next type is read.
        try (Cursor types = services().getSKUService().querySkuTypes()) {
            while (types.moveToNext()) {
                String typeUUID = types.getString(types.getColumnIndexOrThrow("skuTypeUUID"));
                try (Cursor cursor = services().getSKUService().querySkuValuesByType(typeUUID)) {
                    values.addAll(CursorParser.parseSkuValues(cursor));
                }
            }
        }
        mView.showSkuData(SkuBean.newSkuBean(values));
    }

    @Override
    public void searchInventoryByCategory(String categoryName) {
        // Only "全部" clears the category filter; any other string, even an empty one, must equal
        // the row's categoryName exactly.
        this.categoryName = "全部".equals(categoryName) ? null : categoryName;
        mView.showSearchResult(filter());
    }

    @Override
    public void searchInventoryBySize(int sizeType) {
        this.sizeType = sizeType;
        mView.showSearchResult(filter());
    }

    @Override
    public void searchInventoryBySort(int sortType) {
        this.sortType = sortType;
        mView.showSearchResult(filter());
    }

    @Override
    public void searchInventoryByProductCategory(int productType, List<Product> products) {
        this.productType = productType;
        mView.showSearchResult(filter());
    }

    @Override
    public void searchInventoryBySku(SkuBean sku) {
        this.sku = sku;
        mView.showSearchResult(filter());
    }

    @Override
    public void searchInventoryByInputName(String name) {
        this.inputName = name;
        mView.showSearchResult(filter());
    }

    private List<PinYinInventoryDetail> filter() {
        List<PinYinInventoryDetail> result = new ArrayList<>();
        // The product name is matched without regard to case; the pinyin text is compared as
        // stored.
        String keyword = TextUtils.isEmpty(inputName) ? null : inputName.toLowerCase();
        for (PinYinInventoryDetail item : details) {
            InventoryDetail detail = item.getRawDetail();
            double count = detail.stockCount;
            // A row is dropped as soon as any active filter rejects it. sizeType 1 keeps count >
            // 0, 2 keeps count == 0 and 3 keeps count < 0. Example: counts 5, 0 and -1 with
            // sizeType 3 leave only -1.
            if ((categoryName != null && !categoryName.equals(detail.categoryName))
                    || (sizeType == 1 && count <= 0) || (sizeType == 2 && count != 0) || (sizeType == 3 && count >= 0)
                    || (productType != 0 && productType != detail.goodsType)
                    || (!SkuBean.isEmpty(sku) && !productSkus.get(detail.productUUID).containAtLeastOneCombo(sku))
                    || (keyword != null && !detail.productName.toLowerCase().contains(keyword) && !item.pinyin.contains(keyword))) {
                continue;
            }
            result.add(item);
        }
        // Types 0 to 5 use key = sortType / 2 (0 purchase, 1 shipment, 2 stock), and even types
        // sort descending. Example: 3 gives key 1 and sign 1, so shipment count ascending.
        if (sortType < 6) {
            final int sign = sortType % 2 == 0 ? -1 : 1;
            final int key = sortType / 2;
            // Collections.sort is stable, so rows with equal values keep their service order.
            Collections.sort(result, new Comparator<PinYinInventoryDetail>() {
                @Override
                public int compare(PinYinInventoryDetail a, PinYinInventoryDetail b) {
                    return sign * Double.compare(value(a.getRawDetail()), value(b.getRawDetail()));
                }

                private double value(InventoryDetail detail) {
                    return key == 0 ? detail.purchaseCount : key == 1 ? detail.shipmentCount : detail.stockCount;
                }
            });
        }
        return result;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mView = null;
    }
}
