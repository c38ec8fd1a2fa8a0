/*
 * Plain record of one extra charge on an order; Manifest.calculateFinalAmount adds its amount
 * after the discount and erase steps.
 */
package com.melvaren.lib.modcore.model;

/**
 * 描述：订单的一笔费用
 */
public class Fee {

    public String accountName;
    public String accountUUID;
    public double amount;
}
