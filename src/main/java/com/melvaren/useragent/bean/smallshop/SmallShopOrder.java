/*
 * Pulled order as decoded by SmallShopApi.pullOrders: customer and delivery fields, amounts held
 * as strings, a pay type and its line entries.
 */
package com.melvaren.useragent.bean.smallshop;

import java.util.List;

/**
 * 描述：小麦铺的订单. desk为桌台id; realAmount、totalAmount为金额(分); payType 0未支付 11微信 12支付宝
 */
public class SmallShopOrder {

    public String id;
    public int status;
    public String address;
    public String name;
    public String phone;
    public String deliveryCompany;
    public String deliveryNo;
    public String remark;
    public String desk;
    public String realAmount;
    public String totalAmount;
    public int payType;
    public List<SmallShopTransaction> entries;
}
