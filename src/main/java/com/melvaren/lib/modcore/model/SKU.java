/*
 * Wraps the array of SKU values that together make up one product specification combination.
 */
package com.melvaren.lib.modcore.model;

/**
 * 描述：商品的一个规格组合
 */
public class SKU {

    private SKUValue[] skuValues;

    public SKU(SKUValue[] skuValues) {
        this.skuValues = skuValues;
    }

    public SKUValue[] getSkuValues() {
        return skuValues;
    }
}
