/*
 * Plain record of one stored-value card transaction: its order id, type code, time in seconds and
 * amount.
 */
package com.melvaren.lib.modcore.model;

/**
 * 描述：储值卡的一笔交易: manifestType 18 充值, 19 退卡, 1 消费, 3 退单(单号以C开头为退货); 时间为秒
 */
public class CardManifest {

    public String manifestID;
    public int manifestType;
    public int manifestTimestamp;
    public double amount;
}
