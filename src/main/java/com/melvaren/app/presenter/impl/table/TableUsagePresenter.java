/*
 * Lists current table usages, optionally narrowed to one order, and opens, moves and releases
 * tables. Each public call hands a Runnable to the shared AsyncTask thread pool. That Runnable
 * picks a cashier through cashier(), runs the operation and sends the outcome back through post().
 * A null or empty message from the cashier means success, and any text is the error passed on. The
 * view reference is the only shared state: onDestroyView clears it, and post drops any result that
 * arrives after that.
 */
package com.melvaren.app.presenter.impl.table;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.melvaren.app.presenter.BasePresenter;
import com.melvaren.app.presenter.table.ITableUsagePresenter;
import com.melvaren.app.view.table.TableUsageView;
import com.melvaren.lib.modcore.model.Manifest;
import com.melvaren.lib.modcore.model.TableUsage;
import com.melvaren.lib.common.util.NetworkUtils;
import com.melvaren.lib.modservice.cashier.CashierServiceBase;
import com.melvaren.lib.modservice.cashier.TableUsageClient;
import com.melvaren.useragent.AppSession;
import com.melvaren.useragent.SessionManager;

import java.util.ArrayList;
import java.util.List;

/**
 * 开台、撤台、换台. 带Remote的操作在另一台设备是主收银机时经TableUsageClient交给它, 否则(本机是主收银机
 * 或没有设置)经CashierServiceBase在本机的账本上执行; 操作在后台线程进行, 结果在主线程送回.
 */
public class TableUsagePresenter extends BasePresenter implements ITableUsagePresenter {

    /**
     * Cleared in onDestroyView. Every delivery checks it on the main thread through post before
     * calling the view.
     */
    private TableUsageView mView;
    /**
     * Bound to the main looper, so view callbacks run on the UI thread whichever pool thread
     * finished the job.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    public TableUsagePresenter(@NonNull TableUsageView view) {
        super(view);
        mView = view;
    }

    private AppSession session() {
        // Looked up on every call, so a job uses the session that is current when it runs, not
        // when it was queued.
        return SessionManager.getInstance(mContext).getCurrentSession();
    }

    private CashierServiceBase cashier(boolean remote) {
        AppSession session = session();
        // The main-cashier host must not be null, since isEmpty is called on it next.
        String host = session.getServiceManager().getBookInfoService().getMainCashierHost();
        // Only the Remote variants can reach the client. They reach it only when a host is set and
        // the host text does not contain this device's IP address; a host that does contain it
        // keeps the work local.
        if (remote && !host.isEmpty() && !host.contains(NetworkUtils.getLocalIpAddress(mContext))) {
            // A new service object is built for each operation; none is cached between calls.
            return new TableUsageClient(session);
        }
        return new CashierServiceBase(session);
    }

    private void post(final Runnable result) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Checked at delivery time, so a view destroyed while the job ran gets nothing and
                // the result is dropped.
                if (mView != null) {
                    result.run();
                }
            }
        });
    }

    @Override
    public void queryCurrentTableUsage() {
        // Passing null skips the order filter, so every usage is delivered.
        queryTableUsage(null);
    }

    /**
     * orderId不为空时只送回该订单所在的台
     */
    @Override
    public void queryTableUsage(final String orderId) {
        AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                // A fresh list for each query. It is filled on the pool thread and handed over
                // only after the loop ends.
                final List<TableUsage> usages = new ArrayList<>();
                // Always reads the local table usage service, whatever the main-cashier setting.
                for (TableUsage usage : session().getServiceManager().getTableUsageService().getTableUsages()) {
                    // equals is called on orderId, so a usage with a null orderID is kept only in
                    // the unfiltered case. Example: orderId A keeps only usages whose orderID is
                    // A.
                    if (orderId == null || orderId.equals(usage.orderID)) {
                        usages.add(usage);
                    }
                }
                post(new Runnable() {
                    @Override
                    public void run() {
                        // The view gets an empty list, not null, when nothing matches.
                        mView.onTableUsagesLoaded(usages);
                    }
                });
            }
        });
    }

    @Override
    public void tryChangeTableRemote(long newTableId, long oldTableId, String manifestId) {
        changeTable(newTableId, oldTableId, manifestId, true);
    }

    @Override
    public void tryChangeTable(long newTableId, long oldTableId) {
        // manifestId is null here. It is used only on the client path, which a call with remote
        // false never takes.
        changeTable(newTableId, oldTableId, null, false);
    }

    private void changeTable(final long newTableId, final long oldTableId, final String manifestId, final boolean remote) {
        AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                CashierServiceBase cashier = cashier(remote);
                // Only the client path receives manifestId and goes through changeTableAndPrint;
                // the local service gets just the two table ids.
                final String message = cashier instanceof TableUsageClient
                        ? ((TableUsageClient) cashier).changeTableAndPrint(newTableId, oldTableId, manifestId)
                        : cashier.changeTable(newTableId, oldTableId);
                post(new Runnable() {
                    @Override
                    public void run() {
                        // TextUtils.isEmpty treats null and empty alike, so either counts as
                        // success.
                        mView.onChangeTableResult(TextUtils.isEmpty(message), message);
                    }
                });
            }
        });
    }

    @Override
    public void tryOpenTableRemote(TableUsage tableUsage) {
        openTable(tableUsage, true);
    }

    @Override
    public void tryOpenTable(TableUsage tableUsage) {
        openTable(tableUsage, false);
    }

    private void openTable(final TableUsage tableUsage, final boolean remote) {
        AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                final String message = cashier(remote).openTable(tableUsage);
                post(new Runnable() {
                    @Override
                    public void run() {
                        // The TableUsage the caller passed is handed back with the result; this
                        // class does not change it.
                        mView.onTableUsageCommitResult(TextUtils.isEmpty(message), message, tableUsage);
                    }
                });
            }
        });
    }

    @Override
    public void releaseTableRemote(long tableId, @Nullable Manifest manifest) {
        releaseTable(tableId, manifest, true);
    }

    @Override
    public void releaseTable(long tableId, @Nullable Manifest manifest) {
        releaseTable(tableId, manifest, false);
    }

    private void releaseTable(final long tableId, @Nullable final Manifest manifest, final boolean remote) {
        AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                // The id sent depends on thirdPartType: 1 sends thirdPartOrderId, any other value
                // sends the manifest's own id, and a null manifest sends null.
                final String message = cashier(remote).unlockTable(tableId,
                        manifest == null ? null : manifest.thirdPartType == 1 ? manifest.thirdPartOrderId : manifest.getId());
                // A new TableUsage carrying only tableID tells the view which table was released;
                // no other field is filled.
                final TableUsage usage = new TableUsage();
                usage.tableID = tableId;
                post(new Runnable() {
                    @Override
                    public void run() {
                        mView.onTableUsageDeleteResult(TextUtils.isEmpty(message), message, usage);
                    }
                });
            }
        });
    }

    @Override
    public void onDestroyView() {
        // Cleared before the base teardown, so posts still pending find null and drop their
        // results.
        mView = null;
        super.onDestroyView();
    }
}
