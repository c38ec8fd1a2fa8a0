package com.melvaren.lib.common.util;

/**
 * 描述：字符串与地址工具
 */
public class IpUtils {

    public static boolean isEmpty(String value) {
        return value == null || value.trim().isEmpty();
    }

    public static boolean isNotEmpty(String value) {
        return !isEmpty(value);
    }
}
