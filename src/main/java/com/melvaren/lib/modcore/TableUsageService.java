/*
 * Tracks which dining tables are open, as rows of t_table_usage keyed by tableID that hold the
 * order, operator and guest count. Opening a table inserts a row and closing it deletes the row.
 * Changing tables rewrites the old row's tableID inside a transaction, after checking that the new
 * table is free.
 */
package com.melvaren.lib.modcore;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.melvaren.lib.modcore.model.TableUsage;

import java.util.ArrayList;
import java.util.List;

/**
 * 描述：桌台的占用(开台、撤台、换台). 只在主收银机本地, 不参与同步. 返回0为成功.
 */
public class TableUsageService {

    private final DatabaseService databaseService;

    TableUsageService(DatabaseService databaseService) {
        this.databaseService = databaseService;
    }

    /**
     * 当前开着的台, 带出桌号和区域名
     */
    public List<TableUsage> getTableUsages() {
        List<TableUsage> usages = new ArrayList<>();
        // The left joins keep an open table even when its table or region row is missing; the name
        // fields are then null.
        try (Cursor cursor = databaseService.getReadableDatabase().rawQuery("SELECT u.tableID, t.tableName, r.regionName,"
                + " u.orderID, u.operatorID, u.numOfCustomer FROM t_table_usage u LEFT JOIN t_dining_table t ON t.uuid = u.tableID"
                + " LEFT JOIN t_table_region r ON r.uuid = t.regionID", null)) {
            while (cursor.moveToNext()) {
                TableUsage usage = new TableUsage();
                usage.tableID = cursor.getLong(0);
                usage.tableName = cursor.getString(1);
                usage.regionName = cursor.getString(2);
                usage.orderID = cursor.getString(3);
                usage.operatorID = cursor.getLong(4);
                usage.numOfCustomer = cursor.getInt(5);
                usages.add(usage);
            }
        }
        return usages;
    }

    /**
     * 开台; 该台已开时返回-1
     */
    public int lockTable(TableUsage usage) {
        ContentValues values = new ContentValues();
        values.put("tableID", usage.tableID);
        values.put("orderID", usage.orderID);
        values.put("operatorID", usage.operatorID);
        values.put("numOfCustomer", usage.numOfCustomer);
        // Any failure reported by insert gives -1.
        return databaseService.getWritableDatabase().insert("t_table_usage", null, values) == -1 ? -1 : 0;
    }

    /**
     * 撤台; 该台没有开时返回-1
     */
    public int releaseTable(long tableId) {
        int rows = databaseService.getWritableDatabase().delete("t_table_usage", "tableID = ?",
                new String[]{String.valueOf(tableId)});
        // Counts the deleted rows, so a table with no usage row gives -1.
        return rows == 1 ? 0 : -1;
    }

    /**
     * 把旧台的占用移到新台; 新台已开或旧台没有开时返回-1
     */
    public int changeTable(long newTableId, long oldTableId) {
        SQLiteDatabase db = databaseService.getWritableDatabase();
        db.beginTransaction();
        try {
            // The check and the move share one transaction. changeTable(5, 3) returns -1 if table
            // 5 already has a row; otherwise table 3's row gets tableID 5.
            try (Cursor cursor = db.rawQuery("SELECT tableID FROM t_table_usage WHERE tableID = ?",
                    new String[]{String.valueOf(newTableId)})) {
                if (cursor.moveToFirst()) {
                    return -1;
                }
            }
            ContentValues values = new ContentValues();
            values.put("tableID", newTableId);
            // Zero updated rows means the old table was not open. Returning here ends the
            // transaction with nothing changed.
            if (db.update("t_table_usage", values, "tableID = ?", new String[]{String.valueOf(oldTableId)}) != 1) {
                return -1;
            }
            db.setTransactionSuccessful();
            return 0;
        } finally {
            db.endTransaction();
        }
    }
}
