/*
 * Stand-in for the Xiaomi push SDK's receiver: the app subclasses it (declared with the action
 * com.xiaomi.mipush.RECEIVE_MESSAGE) and gets each delivery through one of these callbacks.
 */
package com.xiaomi.mipush.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public abstract class PushMessageReceiver extends BroadcastReceiver {

    @Override
    public final void onReceive(Context context, Intent intent) {
        Object message = intent.getSerializableExtra("message");
        String kind = intent.getStringExtra("kind");
        if ("command".equals(kind)) {
            c command = (c) message;
            if ("register".equals(command.a())) {
                onReceiveRegisterResult(context, command);
            } else {
                onCommandResult(context, command);
            }
        } else if ("passThrough".equals(kind)) {
            onReceivePassThroughMessage(context, (d) message);
        } else if ("arrived".equals(kind)) {
            onNotificationMessageArrived(context, (d) message);
        } else if ("clicked".equals(kind)) {
            onNotificationMessageClicked(context, (d) message);
        }
    }

    public void onReceivePassThroughMessage(Context context, d message) {
    }

    public void onNotificationMessageClicked(Context context, d message) {
    }

    public void onNotificationMessageArrived(Context context, d message) {
    }

    public void onCommandResult(Context context, c message) {
    }

    public void onReceiveRegisterResult(Context context, c message) {
    }
}
