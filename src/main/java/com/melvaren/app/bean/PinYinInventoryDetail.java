/*
 * Wraps an InventoryDetail with a SKU flag and the initials of its product name from PinyinUtils.
 * The initials are computed once in the constructor, so later changes to the product name are not
 * reflected in pinyin.
 */
package com.melvaren.app.bean;

import com.melvaren.app.utils.PinyinUtils;
import com.melvaren.lib.modcore.model.InventoryDetail;

/**
 * 描述：带名称拼音首字母的存货, 供按名称或拼音搜索
 */
public class PinYinInventoryDetail {

    private final InventoryDetail rawDetail;
    private final boolean skuProduct;
    public final String pinyin;

    public PinYinInventoryDetail(InventoryDetail rawDetail, boolean skuProduct) {
        this.rawDetail = rawDetail;
        this.skuProduct = skuProduct;
        this.pinyin = PinyinUtils.getInitials(rawDetail.getProductName());
    }

    public InventoryDetail getRawDetail() {
        return rawDetail;
    }

    public double getProductStockCount() {
        // Reads stockCount from the wrapped detail on each call.
        return rawDetail.stockCount;
    }

    public boolean getIsSkuProduct() {
        return skuProduct;
    }
}
