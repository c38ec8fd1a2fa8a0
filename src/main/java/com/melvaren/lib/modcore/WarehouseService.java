package com.melvaren.lib.modcore;

import android.database.Cursor;

import com.melvaren.lib.modcore.model.Warehouse;

import java.util.ArrayList;
import java.util.List;

/**
 * 描述：仓库的读取; 账本建立时有默认仓库(id 0)
 */
public class WarehouseService {

    private final DatabaseService databaseService;

    WarehouseService(DatabaseService databaseService) {
        this.databaseService = databaseService;
    }

    public List<Warehouse> getWarehouses() {
        return query(null, null);
    }

    /**
     * 找不到时返回null
     */
    public Warehouse getWarehouse(long warehouseId) {
        List<Warehouse> warehouses = query("uuid = ?", new String[]{String.valueOf(warehouseId)});
        return warehouses.isEmpty() ? null : warehouses.get(0);
    }

    private List<Warehouse> query(String selection, String[] args) {
        List<Warehouse> warehouses = new ArrayList<>();
        try (Cursor cursor = databaseService.getReadableDatabase().query("t_warehouse",
                new String[]{"uuid", "warehouseName", "warehouseStatus"}, selection, args, null, null, "uuid")) {
            while (cursor.moveToNext()) {
                Warehouse warehouse = new Warehouse();
                warehouse.warehouseID = cursor.getLong(0);
                warehouse.warehouseName = cursor.getString(1);
                warehouse.warehouseStatus = cursor.getInt(2);
                warehouses.add(warehouse);
            }
        }
        return warehouses;
    }
}
