package com.melvaren.lib.modcore.utils;

import java.util.Locale;
import java.util.UUID;

/**
 * 描述：业务工具
 */
public class BusinessUtils {

    /**
     * 新记录的uuid, 大写
     */
    public static String generateUUID() {
        return UUID.randomUUID().toString().toUpperCase(Locale.US);
    }
}
