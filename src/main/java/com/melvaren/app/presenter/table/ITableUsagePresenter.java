/*
 * Declares the presenter operations for table usage: querying the current usage or the usage tied
 * to an order id, and changing, opening and releasing tables, each offered as a remote call and a
 * plain call with matching arguments.
 */
package com.melvaren.app.presenter.table;

import android.support.annotation.Nullable;

import com.melvaren.app.presenter.IPresenter;
import com.melvaren.lib.modcore.model.Manifest;
import com.melvaren.lib.modcore.model.TableUsage;

public interface ITableUsagePresenter extends IPresenter {

    /**
     * 查询当前桌位占用情况。
     */
    void queryCurrentTableUsage();

    /**
     * 查询桌位占用情况。
     */
    void queryTableUsage(String orderId);

    void tryChangeTableRemote(long newTableId, long oldTableId, String manifestId);

    void tryChangeTable(long newTableId, long oldTableId);

    void tryOpenTableRemote(TableUsage tableUsage);

    void tryOpenTable(TableUsage tableUsage);

    void releaseTableRemote(long tableId, @Nullable Manifest manifest);

    void releaseTable(long tableId, @Nullable Manifest manifest);

}
