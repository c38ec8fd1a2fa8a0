/*
 * Unit record with its name, bindId, merchant and scale.
 */
package com.melvaren.useragent.bean.smallshop;

/**
 * 描述：小麦铺的单位; scale为小数位数
 */
public class SmallShopUnit {

    public String name;
    public String bindId;
    public String merchantId;
    public int scale;
}
