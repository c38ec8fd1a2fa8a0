/*
 * A specification with its list of values, each a SmallShopSkuItem.
 */
package com.melvaren.useragent.bean.smallshop;

import java.util.List;

/**
 * 描述：小麦铺的规格及其规格值
 */
public class SmallShopSkuType {

    public String bindId;
    public String merchantId;
    public String name;
    public List<SmallShopSkuItem> specificationValueDTOList;
}
