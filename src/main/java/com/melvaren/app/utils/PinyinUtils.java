/*
 * Builds a lowercase initials string for search. Each character that pinyin4j maps to pinyin
 * contributes the first letter of its first reading, and every other character is copied in
 * lowercase. One char is appended per input char, so positions in the output line up with the
 * input.
 */
package com.melvaren.app.utils;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

/**
 * 描述：汉字拼音工具
 */
public class PinyinUtils {

    /**
     * 拼音首字母(小写), 汉字以外的字符原样小写, 如"红烧肉"得到"hsr"; null得到""
     */
    public static String getInitials(String text) {
        StringBuilder initials = new StringBuilder();
        if (text == null) {
            return "";
        }
        HanyuPinyinOutputFormat format = new HanyuPinyinOutputFormat();
        format.setCaseType(HanyuPinyinCaseType.LOWERCASE);
        format.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
        for (char c : text.toCharArray()) {
            String[] pinyins = null;
            try {
                // A character with several readings contributes only the first reading returned.
                pinyins = PinyinHelper.toHanyuPinyinStringArray(c, format);
            } catch (BadHanyuPinyinOutputFormatCombination e) {
                // the format above is a valid combination
            }
            // A null or empty result, as for digits and Latin letters, falls through to the
            // lowercase copy of the character.
            if (pinyins != null && pinyins.length > 0 && !pinyins[0].isEmpty()) {
                initials.append(pinyins[0].charAt(0));
            } else {
                initials.append(Character.toLowerCase(c));
            }
        }
        return initials.toString();
    }
}
