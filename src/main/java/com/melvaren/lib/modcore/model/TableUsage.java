/*
 * Holds one table's occupancy: which table and region, the linked order, the operator, the guest
 * count and the dining times.
 */
package com.melvaren.lib.modcore.model;

/**
 * 描述：桌台的占用(开台); orderID为该台的预点单, 没有时为空
 */
public class TableUsage {

    public long tableID;
    public String tableName;
    public String regionName;
    public String orderID;
    public long operatorID;
    public int numOfCustomer;
    /**
     * 开餐、结束的时间(秒), 结束为0表示还在用餐
     */
    public int diningBeginTime;
    public int diningEndTime;
}
