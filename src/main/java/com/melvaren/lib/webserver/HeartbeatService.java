/*
 * Keeps an assistant cashier device sending a heartbeat to the main cashier host every five
 * seconds, or starts MMRWebService when this device is itself the main cashier. A background
 * thread is started in onCreate and interrupted in onDestroy. The loop ends on interruption, on a
 * cleared host, or after repeated failed replies. After an interruption or too many failures the
 * service stops itself.
 */
package com.melvaren.lib.webserver;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.melvaren.lib.common.util.NetworkUtils;
import com.melvaren.lib.common.util.ToastUtils;
import com.melvaren.lib.modcore.ServiceManager;
import com.melvaren.lib.modservice.api.CashierApiClient;
import com.melvaren.useragent.AppSession;
import com.melvaren.useragent.OfflineSession;
import com.melvaren.useragent.OnlineSession;
import com.melvaren.useragent.SessionManager;

/**
 *  描述：守护进程
 */

public class HeartbeatService extends Service {

    /**
     * This thread is interrupted in onDestroy, which ends the heartbeat loop either during its
     * sleep or at the loop condition.
     */
    private Thread worker = null;

    public static void launch(Context context) {
        context.startService(new Intent(context, HeartbeatService.class));
    }

    @Override
    @Nullable
    public IBinder onBind(Intent intent) {
        // The service only runs when started; binding returns no binder.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        if (worker != null) {
            worker.interrupt();
        }
        worker = new HeartbeatThread();
        worker.start();
    }

    @Override
    public void onDestroy() {
        if (worker != null) {
            worker.interrupt();
        }
        super.onDestroy();
    }

    private class HeartbeatThread extends Thread {
        @Override
        public void run() {
            super.run();

            // Under an offline session no heartbeat is sent and the thread simply returns.
            AppSession session = SessionManager.getInstance(HeartbeatService.this).getCurrentSession();
            if (session instanceof OfflineSession) {
                return;
            }
            OnlineSession onlineSession = (OnlineSession) session;
            ServiceManager manager = onlineSession.getServiceManager();
            if (manager == null) {
                return;
            }
            String mainCRAddress = manager.getBookInfoService().getMainCashierHost();
            if (TextUtils.isEmpty(mainCRAddress)) {
                return;
            }
            String localAddress = NetworkUtils.getLocalIpAddress(HeartbeatService.this);
            if (!mainCRAddress.contains(localAddress)) {
                String appKey = onlineSession.getAppKey();
                String lastUserId = onlineSession.getUserInfo().getUserId();
                CashierApiClient apiClient = new CashierApiClient();
                int retriesLeft = 3;
                do {
                    String result = apiClient.sendDeviceHeartbeat(mainCRAddress, appKey, lastUserId);
                    // 主收银机有应答则重置剩余重试次数
                    if (TextUtils.isDigitsOnly(result)) {
                        retriesLeft = 3;
                    } else {
                        --retriesLeft;
                    }
                    // Trace: starting at 3, three failed replies in a row leave 0, and the fourth
                    // makes it -1. That fourth failure shows the toast and leaves the loop. Any
                    // digits-only reply in between restores the count to 3.
                    if (retriesLeft < 0) {
                        ToastUtils.show(HeartbeatService.this, "无法连接至主收银机");
                        break;
                    }
                    try {
                        // Heartbeats are five seconds apart. An interrupt during the sleep breaks
                        // out of the loop, and the service is then stopped below.
                        Thread.sleep(5 * 1000);
                    } catch (InterruptedException e) {
                        break;
                    }
                    // The host is re-read every round so a change of main cashier is picked up. If
                    // the host is cleared, the thread returns without reaching stopSelf.
                    mainCRAddress = manager.getBookInfoService().getMainCashierHost();
                    if (TextUtils.isEmpty(mainCRAddress)) {
                        return;
                    }
                } while (!isInterrupted());
                HeartbeatService.this.stopSelf();
            } else{
                MMRWebService.launch(HeartbeatService.this);
            }
        }
    }
}
