/*
 * Holds one stock-count line: the product's identity and image name plus two quantities, the book
 * count before counting and the counted amount.
 */
package com.melvaren.lib.modcore.model;

/**
 * 描述：盘点单的一行: 盘点前的账面数量和盘点数量
 */
public class CountingTransaction {

    public String productUUID;
    public String productName;
    public String productImageName;
    public double inventoryCount;
    public double productCount;
}
