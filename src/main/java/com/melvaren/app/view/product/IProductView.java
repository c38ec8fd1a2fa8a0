/*
 * Product page callbacks. Four are required: loading a product, deleting, units and product lists.
 * Optional no-op hooks cover cuisine data, add or update results, product batches, errors and a
 * generic operation result.
 */
package com.melvaren.app.view.product;

import com.melvaren.lib.modcore.model.Cuisine;
import com.melvaren.lib.modcore.model.Product;
import com.melvaren.lib.modcore.model.ProductUnit;

import java.util.List;

/**
 * 描述：IProductPresenter 的页面回调; 列表页和编辑页各用其中一部分
 */
public interface IProductView {

    void onProductLoaded(Product product);

    void onDeleteResult(boolean success);

    void onProductUnitsLoaded(List<ProductUnit> units);

    void onProductListLoaded(List<Product> products);

    default void onCuisineLoaded(Cuisine cuisine) {
    }

    default void onCuisineListLoaded(List<Cuisine> cuisines) {
    }

    default void onProductAdded(Product product) {
    }

    default void onProductUpdated(Product product) {
    }

    default void onProductsLoaded(List<Product> products) {
    }

    default void showError(String errorMessage) {
    }

    default void onOperationResult(Boolean result) {
    }
}
