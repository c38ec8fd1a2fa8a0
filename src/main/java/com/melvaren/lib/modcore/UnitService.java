/*
 * Sends add, update and delete of units through one write method. That method changes t_unit and
 * records the change with logChange inside a single transaction.
 */
package com.melvaren.lib.modcore;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.melvaren.lib.modcore.model.Unit;

/**
 * 描述：按单位对象读写t_unit(小麦铺同步单位时用). 返回0为成功.
 */
public class UnitService {

    private final DatabaseService databaseService;

    UnitService(DatabaseService databaseService) {
        this.databaseService = databaseService;
    }

    public int addUnit(Unit unit) {
        return write(unit.getUuid(), unit.getName(), true);
    }

    public int updateUnit(Unit unit) {
        return write(unit.getUuid(), unit.getName(), false);
    }

    public int deleteUnit(String uuid) {
        // A null name is what makes write delete, so a Unit with a null name also deletes when
        // passed to addUnit or updateUnit.
        return write(uuid, null, false);
    }

    /**
     * name为null时删除
     */
    private int write(String uuid, String name, boolean insert) {
        SQLiteDatabase db = databaseService.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("uuid", uuid);
        values.put("name", name);
        db.beginTransaction();
        try {
            boolean done = name == null ? db.delete("t_unit", "uuid = ?", new String[]{uuid}) == 1
                    : insert ? db.insert("t_unit", null, values) != -1
                    : db.update("t_unit", values, "uuid = ?", new String[]{uuid}) == 1;
            if (!done) {
                return -1;
            }
            // This runs before setTransactionSuccessful, so if logging throws, the unit change is
            // not committed. Deletes log no row data.
            databaseService.logChange(db, "t_unit", uuid, name == null ? "delete" : "upsert", name == null ? null : values);
            db.setTransactionSuccessful();
            return 0;
        } finally {
            db.endTransaction();
        }
    }
}
