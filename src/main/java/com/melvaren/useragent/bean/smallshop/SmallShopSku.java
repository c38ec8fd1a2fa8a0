/*
 * SKU record sent to the shelf, carrying goods, category and unit names with their ids, spec value
 * names, price, shelf flag and quantity.
 */
package com.melvaren.useragent.bean.smallshop;

/**
 * 描述：上架到小麦铺的一个SKU. skuId为本地商品项的itemId, goodsId为商品uuid;
 * onShelf 1为上架; inventory为上架(负数为下架)的数量
 */
public class SmallShopSku {

    public String skuId;
    public String goodsId;
    public String goods;
    public String category;
    public String categoryId;
    public String unit;
    public String unitId;
    public String skuValueNames;
    public long price;
    public int onShelf;
    public double inventory;
}
