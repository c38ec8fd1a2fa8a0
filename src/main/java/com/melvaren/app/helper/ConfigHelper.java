/*
 * Answers a display question for online orders; the method always returns false, so the tabs are
 * always shown.
 */
package com.melvaren.app.helper;

/**
 * 描述：界面配置
 */
public class ConfigHelper {

    /**
     * 在线订单只显示"全部"一页(不分待发货、待收货、已完成); 各渠道都分页显示
     */
    public static boolean shouldHideTabs() {
        return false;
    }
}
