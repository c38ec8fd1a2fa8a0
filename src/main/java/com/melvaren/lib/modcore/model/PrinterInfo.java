package com.melvaren.lib.modcore.model;

/**
 * 描述：打印机信息. printerType 1 内置, 2 蓝牙, 3 网络, 4 扫码绑定; paperSize 1 58mm(30字), 2 80mm(47字), 3 标签;
 * templates 所用的模板id; categoryUUIDs 厨打只打这些类型的商品; status 0 未连接, 1 已连接
 */
public class PrinterInfo {

    public String mac;
    public String name;
    public String model;
    public int printerType;
    public int paperSize;
    public int[] templates = new int[0];
    public String[] categoryUUIDs = new String[0];
    public int status;
    public String ip;
    public int port;

    @Override
    public boolean equals(Object obj) {
        return obj instanceof PrinterInfo && mac != null && mac.equals(((PrinterInfo) obj).mac);
    }

    @Override
    public int hashCode() {
        return mac == null ? 0 : mac.hashCode();
    }
}
