/*
 * Inventory list contract. queryInventory has to run first, because every search* call filters the
 * rows it loaded. Results reach the view through callbacks, not through return values.
 */
package com.melvaren.app.presenter;

import com.melvaren.app.bean.SkuBean;
import com.melvaren.lib.modcore.model.Product;

import java.util.List;

/**
 * 描述：库存列表. queryInventory读出一个仓库的存货, 之后的search*在其上筛选、排序, 结果给ProductListView
 */
public interface IInventoryPresenter extends IPresenter {

    void queryThisMonthPurchaseAmount();

    void queryThisMonthShipmentAmount();

    /**
     * @param warehouseId 仓库id
     */
    void queryInventory(String categoryName, String keyword, long warehouseId);

    /**
     * Values the stock of the warehouse with this id, independent of the filters.
     */
    void queryTotalInventoryAmount(long warehouseId);

    /**
     * The SKU is only known for products returned by the last queryInventory.
     */
    void loadSkuData(String productId);

    void queryGeneralProducts();

    void queryCuisineProducts();

    void queryCategoryNameList();

    /**
     * Gathers the values of every SKU type into one result for the view.
     */
    void querySkuTypeAndSkuValue();

    /**
     * "全部"为不筛选
     */
    void searchInventoryByCategory(String categoryName);

    /**
     * 0 全部, 1 正库存, 2 零库存, 3 负库存
     */
    void searchInventoryBySize(int sizeType);

    /**
     * 0/1 进货量从高到低/从低到高, 2/3 出货量, 4/5 库存, 6 不排序
     */
    void searchInventoryBySort(int sortType);

    /**
     * 0 全部, 1 原料, 2 菜品(products为该类的商品)
     */
    void searchInventoryByProductCategory(int productType, List<Product> products);

    void searchInventoryBySku(SkuBean sku);

    void searchInventoryByInputName(String name);
}
