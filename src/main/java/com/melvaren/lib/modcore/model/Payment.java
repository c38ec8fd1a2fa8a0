package com.melvaren.lib.modcore.model;

/**
 * 描述：订单的一笔收(付)款
 */
public class Payment {

    public String paymentUUID;
    public String paymentName;
    public double amount;
}
