/*
 * Callbacks for a product's SKU values: the loaded list, a newly added value that may be null, and
 * an operation result.
 */
package com.melvaren.app.view.sku;

import android.support.annotation.Nullable;

import com.melvaren.lib.modcore.model.SKUValue;

import java.util.List;

/**
 * 描述：IProductSkuPresenter 的页面回调
 */
public interface IProductSkuView {

    /**
     * @param skuValues 可修改的ArrayList
     */
    void onProductSkuLoaded(List<SKUValue> skuValues);

    void onSkuValueAdded(@Nullable SKUValue value);

    void onSkuOperationResult(boolean result);
}
