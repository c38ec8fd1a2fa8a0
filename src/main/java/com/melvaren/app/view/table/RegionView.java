/*
 * Callbacks for the outcomes of saving and updating a table region; only onSaveResult must be
 * implemented.
 */
package com.melvaren.app.view.table;

/**
 * ITableRegionPresenter的结果
 */
public interface RegionView {

    void onSaveResult(boolean saved);

    default void setUpdateSucceeded(Boolean succeeded) {
    }

    default void onSaveStarted(Boolean success) {
    }
}
