/*
 * Reports whether a table type was saved and whether an update succeeded; both callbacks are
 * required.
 */
package com.melvaren.app.view.table;

/**
 * ITableTypePresenter的结果
 */
public interface TypeView {

    void onSaveResult(boolean saved);

    void setUpdateSucceeded(Boolean succeeded);
}
