/*
 * Static send methods pack a push payload or a book id into an intent, tag it with an action
 * string and start this IntentService. onHandleIntent matches that action, ignoring case, and runs
 * the matching handler on the service's single worker thread, one intent at a time. The
 * notification handler reads the message's string extras and, by their method field, sends local
 * broadcasts, plays an alert sound, starts cart services or pulls small-shop orders. The sound
 * player is built in onCreate and closed in onDestroy, so every intent handled in between shares
 * it.
 */
package com.melvaren.app.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;

import com.melvaren.app.catering.R;
import com.melvaren.app.helper.FeatureHelper;
import com.melvaren.app.helper.sound.SoundPlayer;
import com.melvaren.app.util.DateFormats;
import com.melvaren.lib.modservice.service.SmallShopService;
import com.melvaren.lib.modservice.service.takeout.OrderService;
import com.tencent.bugly.crashreport.CrashReport;
import com.xiaomi.mipush.sdk.c;
import com.xiaomi.mipush.sdk.d;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 对收到的消息进行处理
 */
public class MMRHandlePushMsgService extends IntentService {

    private SoundPlayer soundPlayer;

    public MMRHandlePushMsgService() {
        super("MMRHandlePushMsgService");
    }

    //注册结果
    public static void sendRegisterResult(Context context, c message) {
        // Command-type payloads travel under key.MiPushCommandMessage and message-type payloads
        // under key.MiPushMessage; the handlers read back the same keys, so renaming a key on one
        // side only leaves the cast extra null.
        Intent intent = new Intent(context, MMRHandlePushMsgService.class);
        intent.putExtra("key.MiPushCommandMessage", message);
        intent.setAction("action.onReceiveRegisterResult");
        context.startService(intent);
    }

    //通知透传消息
    public static void sendPassThroughMessage(Context context, d message) {
        Intent intent = new Intent(context, MMRHandlePushMsgService.class);
        intent.putExtra("key.MiPushMessage", message);
        intent.setAction("action.onReceivePassThroughMessage");
        context.startService(intent);
    }

    //通知点击事件
    public static void sendNotificationClicked(Context context, d message) {
        Intent intent = new Intent(context, MMRHandlePushMsgService.class);
        intent.putExtra("key.MiPushMessage", message);
        intent.setAction("action.onNotificationMessageClicked");
        context.startService(intent);
    }

    //通知抵达
    public static void sendNotificationArrived(Context context, d message) {
        // This is the action routed to handleNotificationMessage, the handler that acts on the
        // message extras.
        Intent intent = new Intent(context, MMRHandlePushMsgService.class);
        intent.putExtra("key.MiPushMessage", message);
        intent.setAction("action.onNotificationMessageArrived");
        context.startService(intent);
    }

    //指令执行的结果
    public static void sendCommandResult(Context context, c message) {
        Intent intent = new Intent(context, MMRHandlePushMsgService.class);
        intent.putExtra("key.MiPushCommandMessage", message);
        intent.setAction("action.onCommandResult");
        context.startService(intent);
    }

    public static void sendSetAccount(Context context, String bookId) {
        Intent intent = new Intent(context, MMRHandlePushMsgService.class);
        intent.setAction("action.setAccount");
        intent.putExtra("key.bookId", bookId);
        context.startService(intent);
    }

    private void handleRegisterResult(Intent intent) {
        // The cast expects the extra written by sendRegisterResult or sendCommandResult; putting
        // the constant first in the comparison keeps a null a() result from throwing.
        c command = (c) intent.getSerializableExtra("key.MiPushCommandMessage");
        if ("register".equals(command.a())) {
            storeRegistrationId(command);
        }
    }

    /**
     * Lives only as long as this service instance, and an IntentService stops itself once its
     * queue is empty.
     */
    private String registrationId;

    private void storeRegistrationId(c command) {
        List<String> list = command.b();
        String regId = list != null && list.size() > 0 ? list.get(0) : null;
        // The id is stored only when c() returns 0; for any other value the previous
        // registrationId stays as it was.
        if (command.c() == 0) {
            registrationId = regId;
            Log.d("MMRHandlePushMsgService", "regId : " + registrationId);
        }
    }

    private void handleCommandResult(Intent intent) {}

    private void handleNotificationMessage(Intent intent) {
        d message = (d) intent.getSerializableExtra("key.MiPushMessage");
        Map<String, String> extra = message.i();
        String method = extra.get("method");
        String status = extra.get("status");
        String resource = extra.get("resource");
        String oldClientStatus = extra.get("oldClientStatus");
        String currentClientStatus = extra.get("clientStatus");
        String operateStatus = extra.get("operateStatus");
        String orderId = extra.get("orderId");
        String refundStatus = extra.get("refundStatus");
        Log.d("MMRHandlePushMsgService", DateFormats.formatSeconds(System.currentTimeMillis() / 1000)
                + " , oldClientStatus = " + oldClientStatus + "clientStatus = " + currentClientStatus
                + " , refundStatus = " + refundStatus);

        // Stays 0 when the operateStatus extra is missing or empty, which starts neither cart
        // service below.
        int operateStatusCode = 0;
        if (!TextUtils.isEmpty(operateStatus)) {
            operateStatusCode = Integer.parseInt(operateStatus);
        }
        try {
            if ("orderStatus".equalsIgnoreCase(method)
                    || "orderShipping".equalsIgnoreCase(method)) {//外卖订单状态
                // All three status extras must be present; if any is null the message produces no
                // broadcast, sound or sleep.
                if (currentClientStatus != null && oldClientStatus != null && resource != null) {
                    int oldClientStatusCode = Integer.parseInt(oldClientStatus);
                    int clientStatusCode = Integer.parseInt(currentClientStatus);
                    int resCode = Integer.parseInt(resource);
                    // Printing is requested only on the step out of client status 0: old 0 and new
                    // 2 gives true, old 1 and new 2 gives false, old 0 and new 0 gives false.
                    boolean needPrint = oldClientStatusCode == 0 && clientStatusCode > 0;
                    int delaySeconds = 0;
                    Intent orderIntent = new Intent();
                    // A sound plays only when the new client status is 0: resource 1 calls play(0,
                    // 0), resource 2 calls play(1, 0), and any other resource plays nothing and
                    // keeps the delay at 0.
                    if (clientStatusCode == 0) {
                        if (resCode == 1) {
                            soundPlayer.play(0, 0);
                            delaySeconds = 15;
                            Log.d("MMRHandlePushMsgService", "play sound");
                        } else if (resCode == 2) {
                            soundPlayer.play(1, 0);
                            delaySeconds = 15;
                        }
                    }
                    // Page marks are limited to codes 0 to 4: old 1 and new 2 gives [2, 1], old 2
                    // and new 2 gives [2] because equal codes are added once, and old 5 and new 7
                    // gives an empty list, so the extra is left out.
                    ArrayList<Integer> updatePageMarkArrayList = new ArrayList<>();
                    if (clientStatusCode >= 0 && clientStatusCode <= 4) {
                        updatePageMarkArrayList.add(clientStatusCode);
                    }
                    if (clientStatusCode != oldClientStatusCode && oldClientStatusCode >= 0 && oldClientStatusCode <= 4) {
                        updatePageMarkArrayList.add(oldClientStatusCode);
                    }
                    if (updatePageMarkArrayList.size() > 0) {
                        orderIntent.putIntegerArrayListExtra("extra.updatePages", updatePageMarkArrayList);
                    }
                    orderIntent.setAction("action.takeoutOrderUpdate");
                    orderIntent.putExtra("key.orderId", orderId);
                    orderIntent.putExtra("key.resource", resCode);
                    orderIntent.putExtra("key.needPrint", needPrint);
                    // Cart services start before the broadcast goes out; operateStatus 1 and 2
                    // pick one service each, and any other code starts none.
                    if (operateStatusCode == 1) {
                        OrderService.startClearCartService(this);
                    } else if (operateStatusCode == 2) {
                        OrderService.startSetToZeroCartService(this);
                    }
                    // A local broadcast stays inside this app process, so only receivers
                    // registered with LocalBroadcastManager for action.takeoutOrderUpdate get it.
                    LocalBroadcastManager.getInstance(this).sendBroadcast(orderIntent);
                    if (delaySeconds > 0) {
                        // Sleeping 15 seconds holds the IntentService worker, so the next queued
                        // intent, and any sound it plays, waits that long; an interrupt lands in
                        // the catch below.
                        Thread.sleep(delaySeconds * 1000);
                    }
                }
            } else if ("bookStatus".equalsIgnoreCase(method)) {
                if (status != null) {
                    // A non-numeric status throws NumberFormatException, which the catch below
                    // reports instead of broadcasting.
                    int bindStatusCode = Integer.parseInt(status);
                    Intent bindIntent = new Intent();
                    bindIntent.setAction("action.takeoutBookStatus");
                    bindIntent.putExtra("key.bookStatus", bindStatusCode);
                    LocalBroadcastManager.getInstance(this).sendBroadcast(bindIntent);
                }
            } else if ("bind".equalsIgnoreCase(method)) {//绑定推送
                Intent bindIntent = new Intent();
                bindIntent.setAction("action.takeoutBind");
                LocalBroadcastManager.getInstance(this).sendBroadcast(bindIntent);
            } else if ("ssOrder".equalsIgnoreCase(method)) {
                // 小店订单
                Log.d("MMRHandlePushMsgService", "onNotificationMessageArrived: ssOrder");
                // The pull runs only when the small-shop feature is on; otherwise the ssOrder
                // message is only logged.
                if (FeatureHelper.isSmallShopEnabled()) {
                    SmallShopService.startPullAndSaveOrders(this);
                }
            }
        } catch (Exception e) {
            // Any parse, sleep or service-start failure is reported to crash reporting and
            // swallowed, so this intent ends and the queue moves on.
            CrashReport.postCatchedException(e);
        }
    }

    private void handleNotificationClicked(Intent intent) {}

    private void handlePassThroughMessage(Intent intent) {}

    private void handleSetAccount(Intent intent) {
        // Null when the intent lacks key.bookId; the value is handed unchanged to both calls
        // below.
        String account = intent.getStringExtra("key.bookId");
        com.xiaomi.mipush.sdk.b.c(this, account, null);
        com.xiaomi.mipush.sdk.b.b(this, account, null);
        Log.d("MMRHandlePushMsgService", "setAccount: 注册别名 : " + account);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Both raw sounds are loaded once per service instance and reused for every notification
        // in the queue.
        soundPlayer = new SoundPlayer(this, R.raw.music_meituan, R.raw.music_elem);
    }

    @Override
    public void onDestroy() {
        if (soundPlayer != null) {
            soundPlayer.close();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Action names match case-insensitively; an action with no branch is ignored.
        String action = intent.getAction();
        if (action.equalsIgnoreCase("action.onReceiveRegisterResult")) {
            handleRegisterResult(intent);
        } else if (action.equalsIgnoreCase("action.onCommandResult")) {
            handleCommandResult(intent);
        } else if (action.equalsIgnoreCase("action.onNotificationMessageArrived")) {
            handleNotificationMessage(intent);
        } else if (action.equalsIgnoreCase("action.onNotificationMessageClicked")) {
            handleNotificationClicked(intent);
        } else if (action.equalsIgnoreCase("action.onReceivePassThroughMessage")) {
            handlePassThroughMessage(intent);
        } else if ("action.setAccount".equalsIgnoreCase(action)) {
            handleSetAccount(intent);
        }
    }
}
