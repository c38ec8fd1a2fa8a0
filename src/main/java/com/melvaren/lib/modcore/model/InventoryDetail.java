/*
 * Holds one product's stock in one warehouse, with its category, goods type, average cost and
 * three quantities. Because it is Serializable, Java serialization can carry it and all of these
 * fields.
 */
package com.melvaren.lib.modcore.model;

import java.io.Serializable;

/**
 * 描述：一个商品在一个仓库的存货: 期初加进货减出货
 */
public class InventoryDetail implements Serializable {

    public String productUUID;
    public String productName;
    public String productUnit;
    public String productImageName;
    public String skuUUID;
    public String categoryName;
    /**
     * 1 原料, 2 菜品
     */
    public int goodsType;
    public double averageCostPrice;
    public double stockCount;
    public double purchaseCount;
    public double shipmentCount;

    public String getProductUUID() {
        return productUUID;
    }

    public String getProductName() {
        return productName;
    }

    public String getProductUnit() {
        return productUnit;
    }

    public String getProductImageName() {
        return productImageName;
    }

    public double getAverageCostPrice() {
        return averageCostPrice;
    }
}
