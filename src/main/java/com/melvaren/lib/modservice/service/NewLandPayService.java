/*
 * Answers refunds synchronously on the caller's thread with a failed action.refund local
 * broadcast; none of the arguments are read.
 */
package com.melvaren.lib.modservice.service;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Stand-in for the NewLand (新大陆) payment gateway, which no registry serves. No payment through
 * it is ever paid here, so every refund is refused, with the reply the code expects.
 */
public class NewLandPayService {

    public static void refund(Context context, String manifestId, String refundTransNo, double amount) {
        Intent intent = new Intent("action.refund");
        // extra.result is always false here, so callers always take their refund-failure path.
        intent.putExtra("extra.result", false);
        intent.putExtra("extra.resultDesc", "退款失败: 没有找到已支付的交易");
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
}
