/*
 * Plain record of one payment on an order: account uuid, account code, name and amount.
 */
package com.melvaren.lib.modcore.model;

/**
 * 描述：订单的一笔收(付)款
 */
public class Payment {

    public String paymentUUID;
    /**
     * 收款账户的编码, 以2000开头为核销
     */
    public String paymentCode;
    public String paymentName;
    public double amount;
}
