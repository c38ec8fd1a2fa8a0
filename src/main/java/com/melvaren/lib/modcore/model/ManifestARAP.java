/*
 * Links one receivable or payable settlement to an order id and the amount settled against that
 * order.
 */
package com.melvaren.lib.modcore.model;

/**
 * 描述：一笔应收应付(收欠款、还欠款)所结的订单和金额
 */
public class ManifestARAP {

    public String manifestID;
    public double amount;
}
