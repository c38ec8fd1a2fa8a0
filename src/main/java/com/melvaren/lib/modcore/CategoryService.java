/*
 * Category reads and writes over t_category; each successful write adds an entry to t_sync_log
 * inside the same transaction as the change, so both commit or roll back together. Categories are
 * ordered by sortIndex, spaced SORT_STEP apart, with rowid breaking ties. Failures and unmatched
 * uuids return -1.
 */
package com.melvaren.lib.modcore;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.melvaren.lib.modcore.model.Category;
import com.melvaren.lib.modcore.utils.BusinessUtils;

/**
 * 描述：商品类型的读写. 返回0为成功.
 */
public class CategoryService {

    /**
     * 排序号的间隔
     */
    public static final int SORT_STEP = 1024;

    private final DatabaseService databaseService;

    CategoryService(DatabaseService databaseService) {
        this.databaseService = databaseService;
    }

    /**
     * 按排序号列出所有类型
     */
    public Cursor queryCategories() {
        // The caller owns the returned cursor and must close it; rowid keeps equal sortIndex
        // values in insertion order.
        return databaseService.getReadableDatabase().query("t_category", null, null, null, null, null, "sortIndex, rowid");
    }

    /**
     * 没有uuid时生成一个; 没有排序号时排在最后
     */
    public int addCategory(Category category) {
        SQLiteDatabase db = databaseService.getWritableDatabase();
        // The generated uuid is written back into the passed object, so the caller sees it
        // afterwards.
        if (category.uuid == null || category.uuid.isEmpty()) {
            category.uuid = BusinessUtils.generateUUID();
        }
        if (category.sortIndex <= 0) {
            try (Cursor cursor = db.rawQuery("SELECT MAX(sortIndex) FROM t_category", null)) {
                cursor.moveToFirst();
                // A new category goes one step after the current maximum, e.g. 3072 becomes 4096;
                // the gap leaves room to place a category between two others without renumbering.
                category.sortIndex = cursor.getInt(0) + SORT_STEP;
            }
        }
        ContentValues values = new ContentValues();
        values.put("uuid", category.uuid);
        values.put("name", category.name);
        // Null memo and property are stored as "", unlike updateCategory, which treats null as
        // keep.
        values.put("memo", category.memo == null ? "" : category.memo);
        values.put("property", category.property == null ? "" : category.property);
        values.put("sortIndex", category.sortIndex);
        db.beginTransaction();
        try {
            // A plain insert fails on a duplicate uuid, the primary key, returning -1 with nothing
            // logged.
            if (db.insert("t_category", null, values) == -1) {
                return -1;
            }
            // The logged row is exactly the inserted columns, which here is the whole row.
            databaseService.logChange(db, "t_category", category.uuid, "upsert", values);
            db.setTransactionSuccessful();
            return 0;
        } finally {
            db.endTransaction();
        }
    }

    /**
     * 按uuid修改; 为null的字段和不大于0的排序号保持原值. 找不到该类型时返回-1.
     */
    public int updateCategory(Category category) {
        ContentValues values = new ContentValues();
        if (category.name != null) {
            values.put("name", category.name);
        }
        if (category.memo != null) {
            values.put("memo", category.memo);
        }
        if (category.property != null) {
            values.put("property", category.property);
        }
        if (category.sortIndex > 0) {
            values.put("sortIndex", category.sortIndex);
        }
        // With nothing to change it returns 0 at once, without checking that the uuid exists and
        // without a log entry.
        if (values.size() == 0) {
            return 0;
        }
        SQLiteDatabase db = databaseService.getWritableDatabase();
        db.beginTransaction();
        try {
            // Any count other than one, including zero for an unknown uuid, returns -1 and rolls
            // back.
            if (db.update("t_category", values, "uuid = ?", new String[]{category.uuid}) != 1) {
                return -1;
            }
            // The row is reread after the update so the log carries every column, not only the
            // changed ones, as an upsert entry expects.
            databaseService.logChange(db, "t_category", category.uuid, "upsert", readRow(db, category.uuid));
            db.setTransactionSuccessful();
            return 0;
        } finally {
            db.endTransaction();
        }
    }

    public int deleteCategory(String uuid) {
        SQLiteDatabase db = databaseService.getWritableDatabase();
        db.beginTransaction();
        try {
            // Zero rows deleted means an unknown uuid; the transaction is then rolled back.
            if (db.delete("t_category", "uuid = ?", new String[]{uuid}) != 1) {
                return -1;
            }
            // A delete logs only table, uuid and op; its row stays null.
            databaseService.logChange(db, "t_category", uuid, "delete", null);
            db.setTransactionSuccessful();
            return 0;
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Returns an empty ContentValues when the uuid has no row.
     */
    private static ContentValues readRow(SQLiteDatabase db, String uuid) {
        ContentValues row = new ContentValues();
        try (Cursor cursor = db.query("t_category", null, "uuid = ?", new String[]{uuid}, null, null, null)) {
            if (cursor.moveToFirst()) {
                DatabaseUtils.cursorRowToContentValues(cursor, row);
            }
        }
        return row;
    }
}
