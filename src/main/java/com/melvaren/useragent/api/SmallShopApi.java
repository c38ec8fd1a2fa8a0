package com.melvaren.useragent.api;

import com.melvaren.lib.common.http.BaseApiClient;
import com.melvaren.lib.common.http.HttpResult;
import com.melvaren.useragent.config.ShopConfig;

/**
 * 描述：云端小麦铺接口
 */
public class SmallShopApi extends BaseApiClient {

    /**
     * 撤销小麦铺订单, 成功返回空串, 否则返回原因
     */
    public String cancelOrder(String token, String orderId, String reason) {
        response = newRequest().addParam("token", token).addParam("orderId", orderId).addParam("reason", reason)
                .post(ShopConfig.getServerUrl() + "/shop/order/cancel");
        return HttpResult.SUCCESS.equals(response.getStatus()) ? "" : response.getMessage();
    }
}
