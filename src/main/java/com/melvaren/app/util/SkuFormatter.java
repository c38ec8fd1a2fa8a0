/*
 * Joins the non-empty SKU value texts with "/". Empty values are skipped without leaving doubled
 * separators, and a null array gives "".
 */
package com.melvaren.app.util;

import android.text.TextUtils;

import com.melvaren.lib.modcore.model.SKUValue;

/**
 * 描述：SKU值文字
 */
public class SkuFormatter {

    /**
     * 非空的SKU值用"/"连接, 如"大/辣"
     */
    public static String joinValues(SKUValue[] skuValues) {
        StringBuilder builder = new StringBuilder();
        if (skuValues != null) {
            for (SKUValue skuValue : skuValues) {
                if (!TextUtils.isEmpty(skuValue.getSkuValue())) {
                    // A separator is written only after some value is already in the builder.
                    if (builder.length() > 0) {
                        builder.append("/");
                    }
                    builder.append(skuValue.getSkuValue());
                }
            }
        }
        return builder.toString();
    }
}
