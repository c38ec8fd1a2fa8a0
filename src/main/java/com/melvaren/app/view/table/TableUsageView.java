/*
 * Receives table usage lists and the outcomes of opening, clearing and changing tables. Each
 * outcome carries a success flag and a message, and only the table-change callback is optional.
 */
package com.melvaren.app.view.table;

import com.melvaren.lib.modcore.model.TableUsage;

import java.util.List;

/**
 * ITableUsagePresenter的结果; message在失败时为原因
 */
public interface TableUsageView {

    void onTableUsagesLoaded(List<TableUsage> usages);

    /**
     * 开台的结果
     */
    void onTableUsageCommitResult(boolean success, String message, TableUsage usage);

    /**
     * 撤台的结果
     */
    void onTableUsageDeleteResult(boolean success, String message, TableUsage usage);

    /**
     * 换台的结果
     */
    default void onChangeTableResult(boolean success, String message) {
    }
}
