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
import com.melvaren.lib.modservice.cashier.CashierServiceBase;
import com.melvaren.useragent.AppSession;
import com.melvaren.useragent.SessionManager;

import java.util.ArrayList;
import java.util.List;

/**
 * 开台、撤台、换台. 本机是主收银机, 带Remote的操作也经CashierServiceBase在本机的账本上执行;
 * 操作在后台线程进行, 结果在主线程送回.
 */
public class TableUsagePresenter extends BasePresenter implements ITableUsagePresenter {

    private TableUsageView mView;
    private final Handler handler = new Handler(Looper.getMainLooper());

    public TableUsagePresenter(@NonNull TableUsageView view) {
        super(view);
        mView = view;
    }

    private AppSession session() {
        return SessionManager.getInstance(mContext).getCurrentSession();
    }

    private void post(final Runnable result) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (mView != null) {
                    result.run();
                }
            }
        });
    }

    @Override
    public void queryCurrentTableUsage() {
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
                final List<TableUsage> usages = new ArrayList<>();
                for (TableUsage usage : session().getServiceManager().getTableUsageService().getTableUsages()) {
                    if (orderId == null || orderId.equals(usage.orderID)) {
                        usages.add(usage);
                    }
                }
                post(new Runnable() {
                    @Override
                    public void run() {
                        mView.onTableUsagesLoaded(usages);
                    }
                });
            }
        });
    }

    @Override
    public void tryChangeTableRemote(long newTableId, long oldTableId, String manifestId) {
        tryChangeTable(newTableId, oldTableId);
    }

    @Override
    public void tryChangeTable(final long newTableId, final long oldTableId) {
        AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                final String message = new CashierServiceBase(session()).changeTable(newTableId, oldTableId);
                post(new Runnable() {
                    @Override
                    public void run() {
                        mView.onChangeTableResult(TextUtils.isEmpty(message), message);
                    }
                });
            }
        });
    }

    @Override
    public void tryOpenTableRemote(TableUsage tableUsage) {
        tryOpenTable(tableUsage);
    }

    @Override
    public void tryOpenTable(final TableUsage tableUsage) {
        AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                final String message = new CashierServiceBase(session()).openTable(tableUsage);
                post(new Runnable() {
                    @Override
                    public void run() {
                        mView.onTableUsageCommitResult(TextUtils.isEmpty(message), message, tableUsage);
                    }
                });
            }
        });
    }

    @Override
    public void releaseTableRemote(long tableId, @Nullable Manifest manifest) {
        releaseTable(tableId, manifest);
    }

    @Override
    public void releaseTable(final long tableId, @Nullable final Manifest manifest) {
        AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                final String message = new CashierServiceBase(session()).unlockTable(tableId,
                        manifest == null ? null : manifest.thirdPartType == 1 ? manifest.thirdPartOrderId : manifest.getId());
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
        mView = null;
        super.onDestroyView();
    }
}
