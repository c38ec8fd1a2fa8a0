/*
 * Callbacks for the warehouse list and for a selected warehouse, both no-ops by default.
 */
package com.melvaren.app.view;

import com.melvaren.lib.modcore.model.Warehouse;

import java.util.List;

/**
 * 描述：仓库列表(IWareHousePresenter.queryAllWareHouse)的结果
 */
public interface WareHouseView {

    default void onWarehousesLoaded(List<Warehouse> warehouses) {
    }

    default void onWarehouseSelected(Warehouse warehouse) {
    }
}
