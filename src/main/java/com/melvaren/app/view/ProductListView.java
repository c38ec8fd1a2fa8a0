/*
 * Callbacks for the inventory list page. They cover full and searched inventory rows, category
 * names, SKU data, general and cuisine products, the monthly purchase and shipment amounts, the
 * total inventory amount, a single detail row, and one product's inventory details.
 */
package com.melvaren.app.view;

import com.melvaren.app.bean.PinYinInventoryDetail;
import com.melvaren.app.bean.SkuBean;
import com.melvaren.lib.modcore.model.InventoryDetail;
import com.melvaren.lib.modcore.model.Product;

import java.util.List;

/**
 * 描述：库存列表页面
 */
public interface ProductListView {

    void showInventoryList(List<PinYinInventoryDetail> detailList);

    void showSearchResult(List<PinYinInventoryDetail> detailList);

    /**
     * names可修改
     */
    void showCategoryNames(List<String> names);

    void showSkuData(SkuBean skuBean);

    void showGeneralProducts(List<Product> products);

    void showCuisineProducts(List<Product> products);

    void showThisMonthPurchaseAmount(double amount);

    void showThisMonthShipmentAmount(double amount);

    void showTotalInventoryAmount(double amount);

    void showInventoryDetail(PinYinInventoryDetail detail);

    /**
     * productId names the product whose details are in list.
     */
    void onInventoryDetailsLoaded(List<InventoryDetail> list, String productId);
}
