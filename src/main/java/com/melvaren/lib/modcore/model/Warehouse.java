/*
 * Serializable warehouse record with a numeric id, a name and a status code.
 */
package com.melvaren.lib.modcore.model;

import java.io.Serializable;

/**
 * 描述：仓库; warehouseStatus 0 为在用
 */
public class Warehouse implements Serializable {

    public long warehouseID;
    public String warehouseName;
    public int warehouseStatus;
}
