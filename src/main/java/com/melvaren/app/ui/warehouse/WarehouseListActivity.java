/*
 * A read-only page that lists every warehouse of the current session, one row each, in the order
 * the warehouse service returns them. loadRows() rebuilds the rows.
 */
package com.melvaren.app.ui.warehouse;

import android.content.Context;
import android.content.Intent;

import com.melvaren.app.base.BaseListActivity;
import com.melvaren.lib.modcore.model.Warehouse;
import com.melvaren.useragent.SessionManager;

import java.util.ArrayList;
import java.util.List;

/**
 * 仓库列表; 停用的仓库标明停用
 */
public class WarehouseListActivity extends BaseListActivity {

    public static void start(Context context) {
        context.startActivity(new Intent(context, WarehouseListActivity.class));
    }

    @Override
    protected void initWidget() {
        super.initWidget();
        setTitle("仓库");
    }

    @Override
    protected List<String> loadRows() {
        List<String> rows = new ArrayList<>();
        for (Warehouse warehouse : SessionManager.getInstance(this).getCurrentSession().getServiceManager()
                .getWarehouseService().getWarehouses()) {
            // Only status 0 counts as active. Any other status, for example 1, appends the
            // disabled marker to the name.
            rows.add(warehouse.warehouseStatus == 0 ? warehouse.warehouseName : warehouse.warehouseName + "(停用)");
        }
        return rows;
    }

    @Override
    protected String getPageId() {
        return "WarehouseListActivity";
    }
}
