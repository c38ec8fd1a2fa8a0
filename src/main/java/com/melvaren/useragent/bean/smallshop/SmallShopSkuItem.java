/*
 * A specification value, tied to its parent specification through specificationId.
 */
package com.melvaren.useragent.bean.smallshop;

/**
 * 描述：小麦铺的规格值; specificationId为所属规格的bindId
 */
public class SmallShopSkuItem {

    public String bindId;
    public String merchantId;
    public String name;
    public String specificationId;
}
