/*
 * Queues intents carrying action.clearCart or action.setToZeroCart and, on the IntentService
 * worker thread, rebroadcasts each one unchanged through LocalBroadcastManager; the cart is
 * changed only by whatever receives those actions.
 */
package com.melvaren.lib.modservice.service.takeout;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

/**
 * 外卖订单的推送操作: 清空购物车、购物车数量置零; 收到的intent原样以本地广播发给接单页面
 */
public class OrderService extends IntentService {

    public OrderService() {
        super("OrderService");
    }

    public static void startClearCartService(Context context) {
        context.startService(new Intent(context, OrderService.class).setAction("action.clearCart"));
    }

    public static void startSetToZeroCartService(Context context) {
        context.startService(new Intent(context, OrderService.class).setAction("action.setToZeroCart"));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any intent delivered here is rebroadcast, not only the two actions above.
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
