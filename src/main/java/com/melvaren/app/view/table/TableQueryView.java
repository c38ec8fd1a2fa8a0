/*
 * Receives the lists of table regions, table types and dining tables, one callback per list, and
 * an implementing page must handle all three.
 */
package com.melvaren.app.view.table;

import com.melvaren.lib.modcore.model.DiningTable;
import com.melvaren.lib.modcore.model.TableRegion;
import com.melvaren.lib.modcore.model.TableType;

import java.util.List;

/**
 * ITableQueryPresenter的结果
 */
public interface TableQueryView {

    void onRegionsLoaded(List<TableRegion> regions);

    void onTableTypesLoaded(List<TableType> types);

    void onTablesLoaded(List<DiningTable> tables);
}
