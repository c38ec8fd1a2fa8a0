package com.melvaren.lib.modcore.model;

/**
 * 描述：订单的第三方来源(如小麦铺订单)
 */
public class ManifestInfo {

    public String thirdPartOrderId;
    public int thirdPartType;
}
