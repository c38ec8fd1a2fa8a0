/*
 * Checks that a string is non-empty and made only of ASCII letters A–Z or a–z. Digits, spaces and
 * accented letters all fail.
 */
package com.melvaren.app.utils;

/**
 * 描述：字符串工具
 */
public class StringUtils {

    /**
     * 非空且只有英文字母
     */
    public static boolean isAlphabetic(String text) {
        if (text == null || text.isEmpty()) {
            return false;
        }
        for (char c : text.toCharArray()) {
            if (!(c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z')) {
                return false;
            }
        }
        return true;
    }
}
