/*
 * String checks: blank means null or whitespace only, and a valid address is an http or https URL
 * with a dotted IPv4 host.
 */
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

    /**
     * 形如 http://192.168.1.5:6688 的地址
     */
    public static boolean isValidAddress(String host) {
        // matches tests the whole string; only digit counts are checked, one to three per group
        // and up to five for the port, plus one optional trailing slash.
        return host != null && host.matches("https?://\\d{1,3}(\\.\\d{1,3}){3}(:\\d{1,5})?/?");
    }
}
