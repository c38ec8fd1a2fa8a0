package com.melvaren.app.presenter;

/**
 * 描述：仓库的查询; 结果异步送回页面
 */
public interface IWareHousePresenter extends IPresenter {

    /**
     * 全部仓库: WareHouseView.onWarehousesLoaded 和 ServiceView.onWarehouseListLoaded
     */
    void queryAllWareHouse();

    /**
     * 一个仓库: ServiceView.onWarehouseLoaded
     */
    void queryWarehouse(String warehouseId);
}
