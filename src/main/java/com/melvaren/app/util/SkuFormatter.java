package com.melvaren.app.util;

import com.melvaren.lib.modcore.model.SKUValue;

/**
 * 描述：规格属性的显示
 */
public class SkuFormatter {

    /**
     * 各属性以"/"相连, 没有时为空串
     */
    public static String joinValues(SKUValue[] values) {
        StringBuilder text = new StringBuilder();
        if (values != null) {
            for (SKUValue value : values) {
                text.append(text.length() == 0 ? "" : "/").append(value.getSkuValue());
            }
        }
        return text.toString();
    }
}
