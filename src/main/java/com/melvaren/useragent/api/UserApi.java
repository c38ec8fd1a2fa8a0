/*
 * Posts account requests (register, login, logout, connectivity check) to the configured cloud
 * server. Each method stores the reply in the inherited response field and either returns it whole
 * or reduces it to a status value.
 */
package com.melvaren.useragent.api;

import com.melvaren.lib.common.http.BaseApiClient;
import com.melvaren.lib.common.http.HttpResult;
import com.melvaren.useragent.config.ShopConfig;

/**
 * 描述：云端账号接口: 注册、登录、退出
 */
public class UserApi extends BaseApiClient {

    public HttpResult register(String phone, String password) {
        response = newRequest().addParam("phone", phone).addParam("password", password)
                .post(ShopConfig.getServerUrl() + "/user/register");
        return response;
    }

    /**
     * 成功时 data 为 {userId, token, bookId, appKey, phone}
     */
    public HttpResult login(String phone, String password) {
        response = newRequest().addParam("phone", phone).addParam("password", password)
                .post(ShopConfig.getServerUrl() + "/user/login");
        return response;
    }

    /**
     * 测试与云端的连接: 0 为连通, 否则为应答码
     */
    public Integer testConnection() {
        response = newRequest().post(ShopConfig.getServerUrl() + "/service/ping");
        // Maps success to 0; any other status returns the reply's own code, so a caller checks the
        // result against 0.
        return HttpResult.SUCCESS.equals(response.getStatus()) ? 0 : response.getCode();
    }

    public HttpResult logout(String token) {
        response = newRequest().addParam("token", token).post(ShopConfig.getServerUrl() + "/user/logout");
        return response;
    }
}
