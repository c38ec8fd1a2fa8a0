/*
 * Plain record of a dining table with its region and type ids, the region and type names that a
 * query fills in, and a sort position.
 */
package com.melvaren.lib.modcore.model;

/**
 * 描述：桌台; regionName和typeName随查询从区域和桌型带出
 */
public class DiningTable {

    public long tableID;
    public String tableName;
    public long regionID;
    public String regionName;
    public long typeID;
    public String typeName;
    public int sortIndex;
}
