/*
 * Holds one stock key and its quantity as a read-only pair, set once in the constructor and
 * exposed only through getters.
 */
package com.melvaren.app.application.model;

/**
 * 描述：商品的库存管理信息
 */
public class KeyManageInfo {

    private int stockKey;
    private float stockQuantity;

    public KeyManageInfo(int stockKey, float stockQuantity) {
        this.stockKey = stockKey;
        this.stockQuantity = stockQuantity;
    }

    public int getStockKey() {
        return stockKey;
    }

    public float getStockQuantity() {
        return stockQuantity;
    }
}
