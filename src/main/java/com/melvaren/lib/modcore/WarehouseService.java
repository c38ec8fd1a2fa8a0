/*
 * Reads rows of table t_warehouse into Warehouse objects and inserts the fixed warehouse with uuid
 * 1. Every read goes through the private query helper, which selects uuid, warehouseName and
 * warehouseStatus, orders by uuid and maps each row. getWarehouse filters that helper by uuid, and
 * createShopWarehouse uses getWarehouse to skip a row that already exists. The insert and its
 * logChange entry run in one transaction on the writable database, so both commit or neither does.
 */
package com.melvaren.lib.modcore;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.melvaren.lib.modcore.model.Warehouse;

import java.util.ArrayList;
import java.util.List;

/**
 * 描述：仓库的读取; 账本建立时有默认仓库(id 0)
 */
public class WarehouseService {

    /**
     * Supplies the readable database used by query, the writable one used by createShopWarehouse,
     * and logChange.
     */
    private final DatabaseService databaseService;

    /**
     * Package-private, so instances are built inside com.melvaren.lib.modcore with the
     * DatabaseService they will use.
     */
    WarehouseService(DatabaseService databaseService) {
        this.databaseService = databaseService;
    }

    public List<Warehouse> getWarehouses() {
        // A null selection and null args read every row, ordered by uuid; an empty table gives an
        // empty list, never null.
        return query(null, null);
    }

    /**
     * 找不到时返回null
     */
    public Warehouse getWarehouse(long warehouseId) {
        // The id is bound as a string against uuid, so id 1 matches the row inserted with uuid 1;
        // only the first row of the ordered result is returned.
        List<Warehouse> warehouses = query("uuid = ?", new String[]{String.valueOf(warehouseId)});
        return warehouses.isEmpty() ? null : warehouses.get(0);
    }

    /**
     * 小麦铺的仓库(id 1), 已有时不变; 返回0
     */
    public int createShopWarehouse() {
        SQLiteDatabase db = databaseService.getWritableDatabase();
        // If a uuid 1 row already exists the call changes nothing and still returns 0, so repeated
        // calls are harmless.
        if (getWarehouse(1) != null) {
            return 0;
        }
        ContentValues values = new ContentValues();
        values.put("uuid", 1);
        values.put("warehouseName", "网店仓库");
        db.beginTransaction();
        try {
            // SQLiteDatabase.insert returns -1 on failure; returning here skips
            // setTransactionSuccessful, so endTransaction rolls the transaction back.
            if (db.insert("t_warehouse", null, values) == -1) {
                return -1;
            }
            // Logged inside the same transaction with row key "1" and the inserted values, so the
            // log entry commits only together with the row.
            databaseService.logChange(db, "t_warehouse", "1", "upsert", values);
            db.setTransactionSuccessful();
            return 0;
        } finally {
            db.endTransaction();
        }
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
