/*
 * Header fields shared by every order; Manifest extends it with line items, payments and totals.
 */
package com.melvaren.lib.modcore.model;

/**
 * 描述：订单的单头. type: 0 进货, 1 出货, 2 进货退单, 3 出货退单, 6 移库, 7 拆装, 8 盘点, 9 拼装, 23 生产;
 * 时间为秒; thirdPartType 1 为小麦铺订单
 */
public class ManifestInfo {

    public String id;
    public int type;
    public long dateInSecond;
    public long operateTime;
    public int operatorID;
    public String operator;
    /**
     * 小麦铺订单: 3 待发货, 4 待收货(已发货), 8 已完成
     */
    public int status;
    public String thirdPartOrderId;
    public int thirdPartType;
    public String manifestRemark;
    /**
     * 结算方式, 如 "现金"、"赊销"、"赊购"; "下单" 为未结账的预点单
     */
    public String manifestPayMethod;
    public boolean hasManifestPayed;
    public String payAccountCode;
    /**
     * Multiplies the line sum in Manifest.calculateFinalAmount; the default of 1.0 leaves the sum
     * unchanged.
     */
    public double discount = 1.0;
    public double eraseAmount;
    public long sourceWarehouseID;
    public long targetWarehouseID;
    public String consigneeName;
    public String consigneePhone;
    public String consigneeAddress;
    public String expressCompany;
    public String expressNumber;
    public String plateNumber;
    /**
     * 整单已退
     */
    public boolean returned;
}
