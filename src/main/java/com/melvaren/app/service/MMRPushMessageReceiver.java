/*
 * Receives push callbacks and does no work itself. Each callback is handed, with its context and
 * message unchanged, to the matching static send method on MMRHandlePushMsgService. Pass-through
 * messages, notification clicks, notification arrivals, command results and registration results
 * each go to their own method, so that service owns all handling.
 */
package com.melvaren.app.service;

import android.content.Context;

import com.xiaomi.mipush.sdk.PushMessageReceiver;
import com.xiaomi.mipush.sdk.c;
import com.xiaomi.mipush.sdk.d;

/**
 * 小米推送的消息交给MMRHandlePushMsgService处理
 */
public class MMRPushMessageReceiver extends PushMessageReceiver {

    @Override
    public void onReceivePassThroughMessage(Context context, d message) {
        MMRHandlePushMsgService.sendPassThroughMessage(context, message);
    }

    @Override
    public void onNotificationMessageClicked(Context context, d message) {
        MMRHandlePushMsgService.sendNotificationClicked(context, message);
    }

    @Override
    public void onNotificationMessageArrived(Context context, d message) {
        MMRHandlePushMsgService.sendNotificationArrived(context, message);
    }

    @Override
    public void onCommandResult(Context context, c message) {
        // Command results and registration results share one message type but go to separate
        // service methods.
        MMRHandlePushMsgService.sendCommandResult(context, message);
    }

    @Override
    public void onReceiveRegisterResult(Context context, c message) {
        MMRHandlePushMsgService.sendRegisterResult(context, message);
    }
}
