/*
 * Runs the bind-info query on a new thread per call and always ends by sending exactly one
 * action.queryBindInfo broadcast, carrying either a failure description or the parsed
 * MMRPayBindInfo.
 */
package com.melvaren.lib.modservice.service;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.alibaba.fastjson.JSON;
import com.melvaren.lib.common.http.BaseApiClient;
import com.melvaren.lib.common.http.HttpResult;
import com.melvaren.lib.modcore.model.UserInfo;
import com.melvaren.useragent.SessionManager;
import com.melvaren.useragent.bean.MMRPayBindInfo;
import com.melvaren.useragent.config.ShopConfig;

/**
 * 描述：向云端查询线上收款方式的开通情况; 结果以本地广播 action.queryBindInfo 送回
 */
public class OnlineAccountService {

    public static void queryBindInfo(final Context context) {
        // The application context is kept instead of the caller's, so the thread does not hold on
        // to an Activity while the request runs.
        final Context appContext = context.getApplicationContext();
        new Thread(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent("action.queryBindInfo");
                UserInfo userInfo = SessionManager.getInstance(appContext).getUserInfo();
                // Without a logged-in user no request is made, and the reply is a failure asking
                // to log in.
                if (userInfo == null) {
                    intent.putExtra("extra.result", false);
                    intent.putExtra("extra.resultDesc", "请先登录");
                } else {
                    HttpResult result = new BaseApiClient() {
                        HttpResult query() {
                            response = newRequest().addParam("token", userInfo.getToken())
                                    .post(ShopConfig.getServerUrl() + "/pay/bindInfo");
                            return response;
                        }
                    }.query();
                    // Success needs the status to equal HttpResult.SUCCESS; otherwise the server
                    // message becomes the description and no bindInfo extra is added.
                    boolean success = HttpResult.SUCCESS.equals(result.getStatus());
                    intent.putExtra("extra.result", success);
                    intent.putExtra("extra.resultDesc", success ? "" : result.getMessage());
                    if (success) {
                        intent.putExtra("extra.bindInfo", JSON.parseObject(result.getData(), MMRPayBindInfo.class));
                    }
                }
                LocalBroadcastManager.getInstance(appContext).sendBroadcast(intent);
            }
        }).start();
    }
}
