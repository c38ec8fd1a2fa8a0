/*
 * Holds the filters for an order query, which travel as JSON. Each array starts empty, so a filter
 * that is never set places no limit.
 */
package com.melvaren.lib.modcore.model;

/**
 * 描述：订单的查询条件, 以JSON放在provider查询的 manifestCondition=? 里. 数组为空表示不限.
 * paymentAccounts: 6 为未结账的预点单("下单"); thirdPartTypes: 订单来源(thirdPartType);
 * manifestTypes: 单据类型; orderStatuses: 小麦铺订单的状态; returnedOnly: 只要有退货的单;
 * 时间为秒, 0 不限; payNames: 收款方式名称含其一; credit: 1 不限, 2 只要赊账, 4 只要非赊账
 */
public class ManifestCondition {

    public int[] paymentAccounts = new int[0];
    public int[] thirdPartTypes = new int[0];
    public int[] manifestTypes = new int[0];
    public int[] orderStatuses = new int[0];
    public boolean returnedOnly;
    public long beginTime;
    public long endTime;
    public String minAmount;
    public String maxAmount;
    public String[] payNames = new String[0];
    /**
     * Defaults to 1, which applies no credit filter.
     */
    public int credit = 1;
    public String keyword;
    public int limit;
}
