/*
 * Callbacks delivering categories, units, SKU types and products for the product list. The
 * category map is a LinkedHashMap, so iteration keeps the given order.
 */
package com.melvaren.app.view.product;

import com.melvaren.lib.modcore.model.Product;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 描述：IProductListPresenter 的页面回调, 数据有变化时重新送达
 */
public interface IProductListView {

    /**
     * 类型uuid到名称, 按类型的顺序
     */
    void onCategoriesLoaded(LinkedHashMap<String, String> nameMap);

    void onUnitsLoaded(List<String> unitList);

    /**
     * 规格类型uuid到名称
     */
    void onSkuTypesLoaded(Map<String, String> skuMap);

    void onProductListLoaded(List<Product> list);
}
