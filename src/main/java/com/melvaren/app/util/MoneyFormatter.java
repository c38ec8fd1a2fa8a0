/*
 * Formats money and quantities as plain decimal strings through BigDecimal. formatMoney() and
 * toNumberString() both end in formatDecimal().
 */
package com.melvaren.app.util;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * 描述：金额与数量格式化工具
 * <p>
 * 结果不带货币符号和千位分隔符，可用Double.parseDouble解析。
 */
public class MoneyFormatter {

    /**
     * 保留指定位数小数，四舍五入
     *
     * @param digits 小数位数，如2得到"3.50"，0得到"15"
     */
    public static String formatDecimal(double value, int digits) {
        // NaN and the infinities have no BigDecimal form, so they come back as their Double text.
        if (Double.isNaN(value) || Double.isInfinite(value)) {
            return String.valueOf(value);
        }
        // valueOf uses the double's shortest decimal text, so 2.675 rounds HALF_UP to "2.68"
        // instead of following the binary value below it.
        return BigDecimal.valueOf(value).setScale(digits, RoundingMode.HALF_UP).toPlainString();
    }

    /**
     * 金额，保留2位小数，如"3.50"
     */
    public static String formatMoney(double value) {
        return formatDecimal(value, 2);
    }

    /**
     * 数字去掉末尾多余的0，如30.00得到"30"，0.50得到"0.5"
     */
    public static String formatNumber(double value) {
        if (Double.isNaN(value) || Double.isInfinite(value)) {
            return String.valueOf(value);
        }
        // -0.0 also equals 0 here and returns "0".
        if (value == 0) {
            return "0";
        }
        return BigDecimal.valueOf(value).stripTrailingZeros().toPlainString();
    }

    /**
     * 把输入的金额文字转为数字文字，保留2位小数
     * <p>
     * 去掉空白、"￥"、"¥"和","；不是数字时返回去掉这些字符后的文字。
     */
    public static String toNumberString(String text) {
        if (text == null) {
            return "";
        }
        // For example, " ￥1,234.5 " becomes "1234.5" and then "1234.50". Text that still fails to
        // parse is returned stripped but unrounded.
        String number = text.replaceAll("[\\s,￥¥]", "");
        try {
            return formatMoney(Double.parseDouble(number));
        } catch (NumberFormatException e) {
            return number;
        }
    }
}
