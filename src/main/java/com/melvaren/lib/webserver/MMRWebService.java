/*
 * Decides whether this device acts as the main cashier and runs the embedded WebServer to match. A
 * start without an action is handled directly in onStart by ensureServerRunning.
 * "action.checkStatus" goes through the IntentService queue to handleCheckStatus, which works out
 * the role of each cashier and broadcasts it. The webServer field is shared by both paths and by
 * onDestroy. Session data is read between beginRead/endRead and written between
 * beginWrite/endWrite.
 */
package com.melvaren.lib.webserver;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;

import com.melvaren.lib.common.util.IpUtils;
import com.melvaren.lib.common.util.NetworkUtils;
import com.melvaren.lib.modcore.BookInfoService;
import com.melvaren.lib.modcore.PermissionService;
import com.melvaren.lib.modcore.ServiceManager;
import com.melvaren.lib.modcore.model.BookMember;
import com.melvaren.lib.modservice.api.CashierApiClient;
import com.melvaren.lib.modservice.status.ServiceStatusReporter;
import com.melvaren.lib.modservice.service.MMRDataService;
import com.melvaren.useragent.AppSession;
import com.melvaren.useragent.OnlineSession;
import com.melvaren.useragent.SessionManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 维护web服务：判断本机角色，启动&关闭
 */

public class MMRWebService extends IntentService {

    /**
     * Null whenever no server is held. Both the start path and the status path stop the server and
     * null this field when the stored main cashier host does not contain the local IP.
     */
    private WebServer webServer;

    public MMRWebService() {
        super("MMRWebServer");
    }

    private void ensureServerRunning() {
        String ip = NetworkUtils.getLocalIpAddress(this);

        //处理主、辅收银机
        AppSession session = SessionManager.getInstance(this).getCurrentSession();
        // The read lock covers only the host check. It is released in finally before any server is
        // started.
        session.beginRead();
        BookInfoService service;
        try {
            service = session.getServiceManager().getBookInfoService();
            if (!service.getMainCashierHost().contains(ip)) { //本机不是主收银机,则关闭web服务
                if (webServer != null) {
                    webServer.stopServer();
                    webServer = null;
                }
            }
        } finally {
            session.endRead();
        }

        if (webServer == null || !webServer.isRunning()) {
            try {
                webServer = new WebServer(this);
                webServer.startServer();
                // The host is written under a separate write lock, and only after startServer has
                // returned without an IOException.
                session.beginWrite();
                try {
                    service.setMainCashierHost("http://" + ip + ":6688");
                    Log.d("MMRWebService", "MMRWebService has start. ip: " + ip);
                } finally {
                    session.endWrite();
                }
            } catch (IOException e) {
                // If the server fails to start, the service stops itself. No host is written and
                // nothing is reported.
                stopSelf();
                return;
            }

            // Status 1 is reported and a data sync starts only after a server has actually been
            // started on this call.
            ServiceStatusReporter.report(1);

            if (NetworkUtils.isNetworkAvailable(this)) {
                MMRDataService.startDataSync(this);
            }
        }
    }

    public static void launch(Context context) {
        // This intent has no action, so onStart routes it to ensureServerRunning rather than the
        // queue.
        context.startService(new Intent(context, MMRWebService.class));
    }

    /**
     * Works out this device's role and the cashier members, then broadcasts them on the same
     * intent. The appKey, local user ID, stored host and admin plus staff members are all read
     * under one read lock.
     */
    private void handleCheckStatus(Intent intent) {

        String ip = NetworkUtils.getLocalIpAddress(this);

        List<BookMember> memberList = new ArrayList<>();
        BookMember mainCR = null;
        boolean isMainCR = false;
        ArrayList<BookMember> assistantCRs = new ArrayList<>();

        String mainCRDefined = "";

        AppSession session = SessionManager.getInstance(this).getCurrentSession();
        // The cast assumes the current session is online. checkOnlineLogin runs before the read
        // lock is taken.
        OnlineSession onlineSession = (OnlineSession) session;
        onlineSession.checkOnlineLogin();
        session.beginRead();
        String appKey = "";
        String localUserID = "";
        try {
            appKey = onlineSession.getAppKey();
            localUserID = onlineSession.getUserInfo().getUserId();

            ServiceManager serviceManager = session.getServiceManager();
            BookInfoService bookInfoService = serviceManager.getBookInfoService();
            mainCRDefined = bookInfoService.getMainCashierHost();

            PermissionService permissionService = serviceManager.getPermissionService();
            memberList.addAll(Arrays.asList(permissionService.getAdminMembers()));
            memberList.addAll(Arrays.asList(permissionService.getStaffMembers()));
        } finally {
            session.endRead();
        }

        // isMainCR can only become true while a server is running here. With no server it stays
        // false even when the host contains the local IP.
        if (webServer != null && webServer.isRunning()) {
            isMainCR = mainCRDefined.contains(ip);
            if (!isMainCR) { //web服务.但不是主收银机，关闭web服务
                webServer.stopServer();
                webServer = null;
            }
        }

        String reportActivityDesc = "";

        if (isMainCR) {
            for (BookMember member : memberList) {
                String userId = member.getUserId();
                // Members with an assistant cashier role go into the assistant list. Otherwise,
                // the member whose user ID equals the local one becomes the main cashier.
                if (AccessChecker.isAssistantCashier(member.roleUUID)) {
                    assistantCRs.add(member);
                } else if (userId.equals(localUserID)) {
                    mainCR = member;
                }
            }
        } else if (IpUtils.isValidAddress(mainCRDefined)) { // 检测主收银机服务
            CashierApiClient cashierApiClient = new CashierApiClient();
            // As a non-main device, pings the main host. A digits-only reply is taken as the main
            // cashier's user ID, matched against the members, and HeartbeatService is started to
            // keep pinging. Any other reply is passed on as the description.
            String response = cashierApiClient.sendDeviceHeartbeat(mainCRDefined, appKey, localUserID);
            if (TextUtils.isDigitsOnly(response)) {
                for (BookMember member : memberList) {
                    if (member.getUserId().equals(response)) {
                        mainCR = member;
                        break;
                    }
                }
                HeartbeatService.launch(this);
            } else {
                reportActivityDesc = response;
            }
        } else {
            reportActivityDesc = "当前没有设置主收银机";
        }

        // mainCR may be null when no member matched. The description stays empty unless the main
        // host is invalid or the heartbeat was not answered with digits.
        intent.putExtra("extra.mainCR", mainCR);
        intent.putExtra("extra.host", mainCRDefined);
        intent.putExtra("extra.isMainCR", isMainCR);
        intent.putExtra("extra.assistantCRList", assistantCRs);

        intent.putExtra("extra.desc", reportActivityDesc);

        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    public static void shutdown(Context context) {
        // Stopping the service runs onDestroy, which shuts down a running server.
        context.stopService(new Intent(context, MMRWebService.class));
    }

    public static void requestStatusCheck(Context context) {
        Intent intent = new Intent(context, MMRWebService.class);
        intent.setAction("action.checkStatus");
        context.startService(intent);
    }

    @Override
    @Nullable
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        if (webServer != null) {
            webServer.stopServer();
            webServer = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(@Nullable Intent intent) {
        String action = intent.getAction();
        // Only "action.checkStatus" is handled; other actions are ignored.
        switch (action) {
            case "action.checkStatus":
                handleCheckStatus(intent);
                break;
            default:
                break;
        }
    }

    @Override
    public void onStart(@Nullable Intent intent, int startId) {
        // A null intent or an empty action bypasses the worker queue, and ensureServerRunning runs
        // directly in onStart. Other intents are queued through super.onStart. While a server is
        // running their startId is replaced with 0, which matches no real start ID, so the
        // stopSelf that IntentService issues after handling does not stop the service and its
        // server.
        String action = intent == null ? "" : intent.getAction();
        if (TextUtils.isEmpty(action)) {
            ensureServerRunning();
        } else {
            int newStartId = startId;
            if (webServer != null && webServer.isRunning()) {
                newStartId = 0;
            }
            super.onStart(intent, newStartId);
        }
    }
}
