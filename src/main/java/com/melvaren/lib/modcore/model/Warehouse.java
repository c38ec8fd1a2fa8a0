package com.melvaren.lib.modcore.model;

/**
 * 描述：仓库; warehouseStatus 0 为在用
 */
public class Warehouse {

    public long warehouseID;
    public String warehouseName;
    public int warehouseStatus;
}
