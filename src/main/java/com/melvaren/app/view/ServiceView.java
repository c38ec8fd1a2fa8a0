/*
 * Callbacks for warehouse queries, commits and deletes. All default to no-ops, so a page overrides
 * only the ones it needs.
 */
package com.melvaren.app.view;

import com.melvaren.lib.modcore.model.Warehouse;

import java.util.List;

/**
 * 描述：仓库查询(IWareHousePresenter)及提交、删除的结果; 页面只实现用到的
 */
public interface ServiceView {

    default void onWarehouseListLoaded(List<Warehouse> warehouses) {
    }

    /**
     * 找不到该仓库时不回调
     */
    default void onWarehouseLoaded(Warehouse warehouse) {
    }

    default void onCommitResult(boolean success, String message) {
    }

    default void onDeleteResult(boolean success, String message) {
    }
}
