/*
 * Stores the last reported status in a volatile static, visible across threads.
 */
package com.melvaren.lib.modservice.status;

/**
 * 描述：服务向外报告状态. 1: 本地账本有了新的修改, 待同步
 */
public class ServiceStatusReporter {

    private static volatile int status;

    public static void report(int status) {
        ServiceStatusReporter.status = status;
    }
}
