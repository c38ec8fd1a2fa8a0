/*
 * Runs one account-book sync per intent on the IntentService worker thread. onHandleIntent checks
 * the action and that the refreshed current session is an OnlineSession, calls syncBook for a
 * result code, and turns that code into one local broadcast. When checkBookLock reports nonzero,
 * syncBook first connects the book, writes the sync profile and migrates any offline.db. It then
 * builds a SyncAgent whose session locks the OnlineSession while its ServiceManager is handed out,
 * takes control of the book, syncs everything and always sends a release afterwards.
 */
package com.melvaren.lib.modservice.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.melvaren.lib.common.http.HttpParams;
import com.melvaren.lib.modcore.ServiceManager;
import com.melvaren.lib.modcore.SyncDataOpService;
import com.melvaren.lib.modcore.utils.BusinessUtils;
import com.melvaren.lib.modservice.provider.ManifestNotifier;
import com.melvaren.sync.SyncAgent;
import com.melvaren.sync.SyncStrategy;
import com.melvaren.useragent.AccountSession;
import com.melvaren.useragent.AppSession;
import com.melvaren.useragent.OnlineSession;
import com.melvaren.useragent.SessionManager;
import com.melvaren.useragent.config.ShopConfig;

import java.io.File;

/**
 * 描述：后台数据同步服务. 登录后连接账号的账本(首次连接时迁移离线账本), 锁定账本, 推送并拉取,
 * 解锁, 然后以 "action.pushAllAccountBooks" 广播结果.
 */
public class MMRDataService extends IntentService {

    public static final String ACTION_DATA_SYNC = "action.dataSync";

    /**
     * 账本被其他设备锁定
     */
    public static final int RESULT_BOOK_LOCKED = -8;

    public MMRDataService() {
        super("MMRDataService");
    }

    public static void startDataSync(Context context) {
        Intent intent = new Intent(context, MMRDataService.class);
        intent.setAction(ACTION_DATA_SYNC);
        // The service ignores any intent without this action, so starting it by other means does
        // nothing.
        context.startService(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Null intents and other actions end here without any broadcast, and so do sessions below
        // that are not an OnlineSession.
        if (intent == null || !ACTION_DATA_SYNC.equals(intent.getAction())) {
            return;
        }
        SessionManager.refresh();
        AppSession session = SessionManager.getInstance(this).getCurrentSession();
        if (!(session instanceof OnlineSession)) {
            return;
        }
        OnlineSession onlineSession = (OnlineSession) session;
        int result = syncBook(onlineSession);
        // Only a positive code counts as success; 0 and every negative code are failures.
        if (result > 0) {
            // 拉取的修改里可能有账本的成员和角色
            getContentResolver().notifyChange(ManifestNotifier.Member.getUri(getPackageName()), null);
            AccountSession.reloadRole(true);
        }

        Intent broadcast = new Intent("action.pushAllAccountBooks");
        broadcast.putExtra("extra.userInfo", onlineSession.getUserInfo());
        broadcast.putExtra("extra.result", result > 0);
        // Example: -8 gives the locked text, -1 from an unready book gives "账本同步失败(-1)", and 3
        // gives "账本同步成功".
        broadcast.putExtra("extra.resultDescription", result > 0 ? "账本同步成功"
                : result == RESULT_BOOK_LOCKED ? "账本正被其他设备同步" : "账本同步失败(" + result + ")");
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /**
     * 同步账号的账本, 返回SyncStrategy的结果, 大于0为成功
     */
    private int syncBook(final OnlineSession session) {
        // Token and uid go into params; each SyncAgent call before syncAll receives params.copy(),
        // and only syncAll gets the original object.
        String server = ShopConfig.getServerUrl();
        HttpParams params = new HttpParams()
                .put("token", session.getUserInfo().getToken())
                .put("uid", session.getUserId());

        ServiceManager serviceManager = session.getServiceManager();
        SyncDataOpService syncDataOpService = serviceManager.getSyncDataOpService();
        // With 0 from checkBookLock the connect, profile and migration steps are all skipped and
        // the sync starts at once.
        if (syncDataOpService.checkBookLock() != 0) {
            int version = serviceManager.getDatabaseService().getMajorVersion();
            int connected = SyncAgent.connect(server, session.getBookId(), session.getUserId(),
                    session.getUserInfo().getToken(), params.copy(), version, false);
            // connect reports success as 1; any other value is returned unchanged as the sync
            // result, so 0 or a negative value ends in a failure broadcast.
            if (connected != 1) {
                return connected;
            }
            // All three server keys get the same URL, and book.node gets a fresh UUID on every
            // pass through this branch.
            syncDataOpService.setProfile("book.server", server);
            syncDataOpService.setProfile("book.server.relay.pull", server);
            syncDataOpService.setProfile("book.server.relay.push", server);
            syncDataOpService.setProfile("book.uri", session.getBookId());
            syncDataOpService.setProfile("book.node", BusinessUtils.generateUUID());

            File offlineBook = getDatabasePath("offline.db");
            // Migration runs only if an offline.db database file exists, with a migrate folder
            // under the cache dir as its working path.
            if (offlineBook.exists()) {
                SyncAgent.migrate(server, offlineBook.getPath(), session.getBookId(),
                        new File(getCacheDir(), "migrate").getPath(), session.getUserId(), params.copy(), version);
            }
        }

        // getServiceManager takes the session lock and release drops it, so every
        // getServiceManager call by the agent must be matched by one release or the session stays
        // locked; the agent works in cache/sync/<bookId>, one folder per book.
        SyncAgent agent = new SyncAgent(new SyncAgent.SyncSession() {
            @Override
            public ServiceManager getServiceManager() {
                session.lock();
                return session.getServiceManager();
            }

            @Override
            public void release() {
                session.unlock();
            }
        }, new File(getCacheDir(), "sync/" + session.getBookId()).getPath());

        // An unready book returns -1, which the broadcast reports as a failure.
        if (!agent.isBookReady()) {
            return -1;
        }
        // When control of the book is refused nothing is pushed or pulled, and -8 is returned so
        // the user sees the locked text.
        if (!agent.sendControl(params.copy())) {
            return RESULT_BOOK_LOCKED;
        }
        // The finally block sends the release whether syncAll returns or throws; it is reached
        // only after sendControl succeeded, so a release never goes out without control.
        try {
            return new SyncStrategy().syncAll(agent, params);
        } finally {
            agent.sendRelease(params.copy());
        }
    }
}
