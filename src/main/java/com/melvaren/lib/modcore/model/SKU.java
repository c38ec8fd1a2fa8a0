package com.melvaren.lib.modcore.model;

/**
 * 描述：商品的一个规格组合
 */
public class SKU {

    private SKUValue[] skuValues;

    public SKUValue[] getSkuValues() {
        return skuValues;
    }
}
