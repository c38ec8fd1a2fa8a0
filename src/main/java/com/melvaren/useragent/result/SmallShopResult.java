/*
 * Carries one reply's outcome as a success flag, a message and a payload.
 */
package com.melvaren.useragent.result;

import java.io.Serializable;

/**
 * 描述：小麦铺接口的结果; data为应答的数据(JSON文本)
 */
public class SmallShopResult implements Serializable {

    public boolean success;
    public String message;
    public String data;

    public SmallShopResult() {
    }

    /**
     * Returns message as is, even when success is true.
     */
    public String getErrorMessage() {
        return message;
    }
}
