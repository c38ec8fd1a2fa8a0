/*
 * Generates identifiers for new records: random uppercase UUID strings and strictly increasing
 * numeric ids.
 */
package com.melvaren.lib.modcore.utils;

import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

/**
 * 描述：业务工具
 */
public class BusinessUtils {

    private static final AtomicLong LAST_ID = new AtomicLong();

    /**
     * 新记录的uuid, 大写
     */
    public static String generateUUID() {
        return UUID.randomUUID().toString().toUpperCase(Locale.US);
    }

    /**
     * 新记录的数字id: 当前毫秒数, 同一毫秒内依次加一
     */
    public static long generateID() {
        long now = System.currentTimeMillis();
        // With last 1000 and now 1000 this gives 1001, and the next call in the same millisecond
        // gives 1002, so ids never repeat within a process.
        return LAST_ID.updateAndGet(last -> Math.max(last + 1, now));
    }
}
