/*
 * Reads and writes dining-table regions, table types and tables, and hands every write to
 * DatabaseService.logChange with the same handle before the transaction is committed. The query
 * methods return open cursors that the caller must close. The static parse methods turn such
 * cursors, or any cursor with the same column aliases, into model lists. insert, update and delete
 * work on any of the three tables by name and find rows by the uuid column.
 */
package com.melvaren.lib.modcore;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.melvaren.lib.modcore.model.DiningTable;
import com.melvaren.lib.modcore.model.TableRegion;
import com.melvaren.lib.modcore.model.TableType;
import com.melvaren.lib.modcore.utils.BusinessUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 描述：桌台区域、桌型和桌台的读写. 三张表的主键列都是uuid(数字id), 查询时改名为regionID、typeID、tableID.
 * 返回0为成功.
 */
public class DiningTableService {

    public static final String TABLE_REGION = "t_table_region";
    public static final String TABLE_TYPE = "t_table_type";
    public static final String DINING_TABLE = "t_dining_table";

    /**
     * The LEFT JOINs keep a table whose region or type row is gone, and its regionName and
     * typeName then read as null. queryTables and getDiningTable append their own ORDER BY or
     * WHERE to this text, so it must end without either.
     */
    private static final String TABLES_SQL = "SELECT t.uuid AS tableID, t.tableName, t.regionID, r.regionName, t.typeID,"
            + " y.deskType AS typeName, t.sortIndex FROM t_dining_table t LEFT JOIN t_table_region r ON r.uuid = t.regionID"
            + " LEFT JOIN t_table_type y ON y.uuid = t.typeID";

    private final DatabaseService databaseService;

    DiningTableService(DatabaseService databaseService) {
        this.databaseService = databaseService;
    }

    /**
     * rowid breaks ties between equal sortIndex values, so rows keep insertion order. The caller
     * owns and closes the returned cursor.
     */
    public Cursor queryRegions() {
        return databaseService.getReadableDatabase().rawQuery(
                "SELECT uuid AS regionID, regionName, sortIndex FROM t_table_region ORDER BY sortIndex, rowid", null);
    }

    public Cursor queryTypes() {
        return databaseService.getReadableDatabase().rawQuery(
                "SELECT uuid AS typeID, deskType, sortIndex FROM t_table_type ORDER BY sortIndex, rowid", null);
    }

    /**
     * 按区域的顺序, 同一区域内按桌台的排序号
     */
    public Cursor queryTables() {
        // A table with no matching region has a NULL r.sortIndex, which SQLite sorts before any
        // number, so such tables come first.
        return databaseService.getReadableDatabase().rawQuery(TABLES_SQL + " ORDER BY r.sortIndex, t.sortIndex, t.rowid", null);
    }

    /**
     * 找不到时返回null
     */
    public DiningTable getDiningTable(long tableId) {
        // This reuses parseTables so the single result has exactly the same fields as the list
        // entries; uuid is the key, so at most one row matches.
        try (Cursor cursor = databaseService.getReadableDatabase().rawQuery(TABLES_SQL + " WHERE t.uuid = ?",
                new String[]{String.valueOf(tableId)})) {
            List<DiningTable> tables = parseTables(cursor);
            return tables.isEmpty() ? null : tables.get(0);
        }
    }

    /**
     * 没有uuid时生成一个; 没有排序号时排在最后
     */
    public int insert(String table, ContentValues values) {
        SQLiteDatabase db = databaseService.getWritableDatabase();
        // The caller's ContentValues is filled in place, so after the call it holds the generated
        // uuid and sortIndex.
        if (values.getAsLong("uuid") == null) {
            values.put("uuid", BusinessUtils.generateID());
        }
        if (values.getAsInteger("sortIndex") == null) {
            // table is put into the SQL text directly and must be a real table name. This read
            // runs before the transaction starts. On an empty table MAX is NULL and getInt reads
            // it as 0, so the first row gets SORT_STEP; with a current maximum of 30 the new row
            // gets 30 + SORT_STEP.
            try (Cursor cursor = db.rawQuery("SELECT MAX(sortIndex) FROM " + table, null)) {
                cursor.moveToFirst();
                values.put("sortIndex", cursor.getInt(0) + CategoryService.SORT_STEP);
            }
        }
        db.beginTransaction();
        try {
            // insert returns -1 on error. Returning before setTransactionSuccessful lets
            // endTransaction roll back, and nothing is logged.
            if (db.insert(table, null, values) == -1) {
                return -1;
            }
            // The uuid is read back as a string even when it was put as a long, so the log key has
            // the same text form that update and delete pass.
            databaseService.logChange(db, table, values.getAsString("uuid"), "upsert", values);
            db.setTransactionSuccessful();
            return 0;
        } finally {
            db.endTransaction();
        }
    }

    /**
     * 按values里的uuid修改其余的列. 找不到该行时返回-1.
     */
    public int update(String table, ContentValues values) {
        String uuid = values.getAsString("uuid");
        // A copy is updated so the caller's values keep their uuid. The uuid is dropped from the
        // SET list so the key itself is never rewritten.
        ContentValues changes = new ContentValues(values);
        changes.remove("uuid");
        SQLiteDatabase db = databaseService.getWritableDatabase();
        db.beginTransaction();
        try {
            // Any count other than exactly one updated row gives -1 and rolls back.
            if (db.update(table, changes, "uuid = ?", new String[]{uuid}) != 1) {
                return -1;
            }
            // The full row is read back after the update, so the log carries every column and not
            // only the changed ones.
            ContentValues row = new ContentValues();
            try (Cursor cursor = db.query(table, null, "uuid = ?", new String[]{uuid}, null, null, null)) {
                cursor.moveToFirst();
                DatabaseUtils.cursorRowToContentValues(cursor, row);
            }
            databaseService.logChange(db, table, uuid, "upsert", row);
            db.setTransactionSuccessful();
            return 0;
        } finally {
            db.endTransaction();
        }
    }

    public int delete(String table, String uuid) {
        SQLiteDatabase db = databaseService.getWritableDatabase();
        db.beginTransaction();
        try {
            // As in update, only exactly one deleted row is committed and logged; the log gets no
            // row values.
            if (db.delete(table, "uuid = ?", new String[]{uuid}) != 1) {
                return -1;
            }
            databaseService.logChange(db, table, uuid, "delete", null);
            db.setTransactionSuccessful();
            return 0;
        } finally {
            db.endTransaction();
        }
    }

    public static List<TableRegion> parseRegions(Cursor cursor) {
        List<TableRegion> regions = new ArrayList<>();
        // Rewinding first lets a cursor that has already been walked be parsed again from the
        // start. The cursor is left past its last row and stays open for the caller to close.
        cursor.moveToPosition(-1);
        while (cursor.moveToNext()) {
            TableRegion region = new TableRegion();
            region.regionID = cursor.getLong(cursor.getColumnIndexOrThrow("regionID"));
            region.regionName = cursor.getString(cursor.getColumnIndexOrThrow("regionName"));
            region.sortIndex = cursor.getInt(cursor.getColumnIndexOrThrow("sortIndex"));
            regions.add(region);
        }
        return regions;
    }

    public static List<TableType> parseTypes(Cursor cursor) {
        List<TableType> types = new ArrayList<>();
        cursor.moveToPosition(-1);
        while (cursor.moveToNext()) {
            TableType type = new TableType();
            type.typeID = cursor.getLong(cursor.getColumnIndexOrThrow("typeID"));
            type.deskType = cursor.getString(cursor.getColumnIndexOrThrow("deskType"));
            type.sortIndex = cursor.getInt(cursor.getColumnIndexOrThrow("sortIndex"));
            types.add(type);
        }
        return types;
    }

    public static List<DiningTable> parseTables(Cursor cursor) {
        List<DiningTable> tables = new ArrayList<>();
        cursor.moveToPosition(-1);
        while (cursor.moveToNext()) {
            DiningTable table = new DiningTable();
            table.tableID = cursor.getLong(cursor.getColumnIndexOrThrow("tableID"));
            table.tableName = cursor.getString(cursor.getColumnIndexOrThrow("tableName"));
            // A NULL regionID or typeID reads as 0 here.
            table.regionID = cursor.getLong(cursor.getColumnIndexOrThrow("regionID"));
            table.regionName = cursor.getString(cursor.getColumnIndexOrThrow("regionName"));
            table.typeID = cursor.getLong(cursor.getColumnIndexOrThrow("typeID"));
            table.typeName = cursor.getString(cursor.getColumnIndexOrThrow("typeName"));
            table.sortIndex = cursor.getInt(cursor.getColumnIndexOrThrow("sortIndex"));
            tables.add(table);
        }
        return tables;
    }
}
