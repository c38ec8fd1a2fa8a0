/*
 * Category record whose bindId links it to a local category.
 */
package com.melvaren.useragent.bean.smallshop;

/**
 * 描述：小麦铺的商品类型; bindId为本地类型的uuid
 */
public class SmallShopCategory {

    public String name;
    public String bindId;
    public String merchantId;
}
