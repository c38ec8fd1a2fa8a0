/*
 * Converts dp and sp to pixels and rounds by adding 0.5 before truncation. For example, 3 dp at
 * density 1.5 is 4.5 + 0.5, giving 5. sp uses scaledDensity, which follows the font size setting.
 */
package com.melvaren.app.utils;

import android.content.Context;

/**
 * 描述：尺寸换算工具
 */
public class DensityUtils {

    /**
     * dp转px，四舍五入
     */
    public static int dp2px(Context context, float dp) {
        float density = context.getResources().getDisplayMetrics().density;
        return (int) (dp * density + 0.5F);
    }

    /**
     * sp转px，四舍五入
     */
    public static int spToPx(Context context, float sp) {
        float scaledDensity = context.getResources().getDisplayMetrics().scaledDensity;
        return (int) (sp * scaledDensity + 0.5F);
    }
}
