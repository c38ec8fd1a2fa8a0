/*
 * Describes one printer with its connection, paper and template settings. It is Serializable, and
 * equality and hashing rest on mac alone.
 */
package com.melvaren.lib.modcore.model;

import java.io.Serializable;

/**
 * 描述：打印机信息
 */
public class PrinterInfo implements Serializable {

    /**
     * 打印机标识: 蓝牙为设备地址, 网络打印机为"ip:port", 扫码绑定的为二维码里的编号
     */
    public String mac;
    public String name;
    public String model;
    /**
     * 1 内置, 2 蓝牙, 3 网络, 4 扫码绑定
     */
    public int printerType;
    /**
     * 1 58mm(30字), 2 80mm(47字), 3 标签
     */
    public int paperSize;
    /**
     * 打印的模板类型, 为空时打印标签以外的全部类型
     */
    public int[] templates = new int[0];
    /**
     * 只打印这些分类的商品(厨打、标签), 为空时不过滤
     */
    public String[] categoryUUIDs = new String[0];
    /**
     * 0 未连接, 1 已连接, 3 已绑定(扫码)
     */
    public int status;
    public String ip;
    public int port;

    public PrinterInfo() {
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof PrinterInfo)) {
            return false;
        }
        PrinterInfo that = (PrinterInfo) o;
        // Only mac decides equality: two entries with the same mac but a different name, type or
        // template list are equal, and two null macs are equal too.
        return mac == null ? that.mac == null : mac.equals(that.mac);
    }

    @Override
    public int hashCode() {
        // Hashes mac alone, consistent with equals, so a HashSet or HashMap keeps one entry per
        // mac.
        return mac == null ? 0 : mac.hashCode();
    }
}
