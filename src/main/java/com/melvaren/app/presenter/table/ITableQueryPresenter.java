/*
 * Three independent queries, one each for regions, dining tables and table types, none taking
 * arguments.
 */
package com.melvaren.app.presenter.table;

import com.melvaren.app.presenter.IPresenter;

/**
 * 查询桌台区域、桌型和桌台; 结果经TableQueryView送回, 数据改动后会再送一次
 */
public interface ITableQueryPresenter extends IPresenter {

    void queryAllTableRegions();

    void queryAllDiningTables();

    void queryAllTableTypes();
}
