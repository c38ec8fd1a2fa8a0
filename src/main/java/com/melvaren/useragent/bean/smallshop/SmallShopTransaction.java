/*
 * Order line with goods, category and unit fields, a fractional count, a unit price and the chosen
 * spec ids and names.
 */
package com.melvaren.useragent.bean.smallshop;

import java.util.List;

/**
 * 描述：小麦铺订单的一行; realPrice为成交单价(分)
 */
public class SmallShopTransaction {

    public String category;
    public String categoryId;
    public String unit;
    public String unitId;
    public int unitDigits;
    public String goods;
    public String goodsId;
    public double count;
    public long realPrice;
    public List<String> skuValueIds;
    public List<String> skuValueNames;
    public String remark;
}
