/*
 * Reads and writes product specifications: types in t_sku_type, their values in t_sku_value, and
 * the value sets of products in t_sku, where one skuUUID links to many skuValueUUIDs. Both value
 * queries start from VALUE_SELECT, so every value cursor has the same four columns in the same
 * order. saveSku wraps addSkuType or updateSkuType and then replaces the type's whole value list
 * in one transaction. Deleting a type and testing a value both go through isUsedByProduct, which
 * follows t_goods to t_sku to t_sku_value.
 */
package com.melvaren.lib.modcore;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.melvaren.lib.modcore.model.SKU;
import com.melvaren.lib.modcore.model.SKUType;
import com.melvaren.lib.modcore.model.SKUValue;
import com.melvaren.lib.modcore.utils.BusinessUtils;
import com.melvaren.lib.modservice.util.CursorParser;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 描述：商品规格(类型和属性)的读写. 返回0为成功.
 * 属性的游标列: skuValueUUID, skuValue, skuTypeUUID, skuTypeName.
 */
public class SKUService {

    /**
     * 排序号的间隔
     */
    public static final int SORT_STEP = 1024;

    /**
     * 规格仍被商品使用
     */
    public static final int IN_USE = -1003;

    /**
     * The text appended after this must alias t_sku_value as v and t_sku_type as t.
     */
    private static final String VALUE_SELECT = "SELECT v.skuValueUUID, v.skuValue, v.skuTypeUUID, t.skuTypeName FROM ";

    private final DatabaseService databaseService;

    SKUService(DatabaseService databaseService) {
        this.databaseService = databaseService;
    }

    /**
     * 按排序号列出所有规格类型
     */
    public Cursor querySkuTypes() {
        // Types with equal skuSortIndex fall back to rowid, so they come back in insertion order.
        return databaseService.getReadableDatabase().query("t_sku_type", null, null, null, null, null, "skuSortIndex, rowid");
    }

    /**
     * 某规格类型的属性, 按添加顺序
     */
    public Cursor querySkuValuesByType(String skuTypeUUID) {
        // The inner join drops values whose type row is missing, because the type name column
        // comes from t_sku_type.
        return databaseService.getReadableDatabase().rawQuery(VALUE_SELECT
                + "t_sku_value v JOIN t_sku_type t ON t.skuTypeUUID = v.skuTypeUUID WHERE v.skuTypeUUID = ? ORDER BY v.rowid", new String[]{skuTypeUUID});
    }

    /**
     * 一组规格(商品的skuUUID)含有的属性, 按类型的排序号
     */
    public Cursor querySkuValuesBySku(String skuUUID) {
        // Each t_sku row for this skuUUID names one value. Types are ordered by sort index, and
        // values within a type by insertion order.
        return databaseService.getReadableDatabase().rawQuery(VALUE_SELECT
                + "t_sku s JOIN t_sku_value v ON v.skuValueUUID = s.skuValueUUID JOIN t_sku_type t ON t.skuTypeUUID = v.skuTypeUUID"
                + " WHERE s.skuUUID = ? ORDER BY t.skuSortIndex, v.rowid", new String[]{skuUUID});
    }

    /**
     * 商品的一组规格(skuUUID)
     */
    public SKU getSKU(String skuUUID) {
        try (Cursor cursor = querySkuValuesBySku(skuUUID)) {
            return new SKU(CursorParser.parseSkuValues(cursor).toArray(new SKUValue[0]));
        }
    }

    /**
     * 没有uuid时生成一个; 没有排序号时排在最后
     */
    public int addSkuType(SKUType skuType) {
        SQLiteDatabase db = databaseService.getWritableDatabase();
        // An empty uuid counts as missing. The generated uuid is written back into skuType, so the
        // caller, and saveSku, can read it.
        if (skuType.getSkuTypeUUID() == null || skuType.getSkuTypeUUID().isEmpty()) {
            skuType.setSkuTypeUUID(BusinessUtils.generateUUID());
        }
        if (skuType.getSkuSortIndex() <= 0) {
            // MAX over an empty table yields NULL, which getInt reads as 0, so the first type gets
            // 1024. With a current maximum of 2048 the new type gets 3072.
            try (Cursor cursor = db.rawQuery("SELECT MAX(skuSortIndex) FROM t_sku_type", null)) {
                cursor.moveToFirst();
                skuType.setSkuSortIndex(cursor.getInt(0) + SORT_STEP);
            }
        }
        ContentValues values = new ContentValues();
        values.put("skuTypeUUID", skuType.getSkuTypeUUID());
        values.put("skuTypeName", skuType.getSkuTypeName());
        values.put("skuSortIndex", skuType.getSkuSortIndex());
        return db.insert("t_sku_type", null, values) == -1 ? -1 : 0;
    }

    /**
     * 按uuid修改; 名称为null和排序号不大于0时保持原值. 找不到该类型时返回-1.
     */
    public int updateSkuType(SKUType skuType) {
        ContentValues values = new ContentValues();
        if (skuType.getSkuTypeName() != null) {
            values.put("skuTypeName", skuType.getSkuTypeName());
        }
        if (skuType.getSkuSortIndex() > 0) {
            values.put("skuSortIndex", skuType.getSkuSortIndex());
        }
        // With nothing to change no query runs, so this returns 0 even when no type has this uuid.
        if (values.size() == 0) {
            return 0;
        }
        return databaseService.getWritableDatabase().update("t_sku_type", values, "skuTypeUUID = ?",
                new String[]{skuType.getSkuTypeUUID()}) == 1 ? 0 : -1;
    }

    /**
     * 连同属性删除; 被商品使用时返回IN_USE, 找不到时返回-1
     */
    public int deleteSkuType(String skuTypeUUID) {
        SQLiteDatabase db = databaseService.getWritableDatabase();
        db.beginTransaction();
        try {
            // Returning here ends the transaction without setTransactionSuccessful, so nothing is
            // deleted.
            if (isUsedByProduct(db, "v.skuTypeUUID", skuTypeUUID)) {
                return IN_USE;
            }
            if (db.delete("t_sku_type", "skuTypeUUID = ?", new String[]{skuTypeUUID}) != 1) {
                return -1;
            }
            // Values are removed only after their type row is gone. The t_sku rows are not
            // touched.
            db.delete("t_sku_value", "skuTypeUUID = ?", new String[]{skuTypeUUID});
            db.setTransactionSuccessful();
            return 0;
        } finally {
            db.endTransaction();
        }
    }

    /**
     * 属性是否被商品使用
     */
    public boolean isSkuValueUsed(String skuValueUUID) {
        return isUsedByProduct(databaseService.getReadableDatabase(), "v.skuValueUUID", skuValueUUID);
    }

    /**
     * 保存规格类型和它的全部属性: 类型不存在时新增; 属性没有uuid时生成, 不在列表里的旧属性被删除
     */
    public int saveSku(SKUType skuType, List<SKUValue> skuValues) {
        SQLiteDatabase db = databaseService.getWritableDatabase();
        db.beginTransaction();
        try {
            boolean exists = false;
            if (skuType.getSkuTypeUUID() != null && !skuType.getSkuTypeUUID().isEmpty()) {
                try (Cursor cursor = db.rawQuery("SELECT 1 FROM t_sku_type WHERE skuTypeUUID = ?", new String[]{skuType.getSkuTypeUUID()})) {
                    exists = cursor.moveToFirst();
                }
            }
            // This must run before the value loop, because the add may assign the uuid that every
            // value row is then tied to. A -1 here leaves the transaction unmarked, so nothing is
            // kept.
            if ((exists ? updateSkuType(skuType) : addSkuType(skuType)) != 0) {
                return -1;
            }
            Set<String> kept = new HashSet<>();
            for (SKUValue skuValue : skuValues) {
                // Value objects are changed in place, so afterwards the caller's list carries the
                // generated uuids and the type's uuid and name.
                if (skuValue.getSkuValueUUID() == null || skuValue.getSkuValueUUID().isEmpty()) {
                    skuValue.setSkuValueUUID(BusinessUtils.generateUUID());
                }
                skuValue.setSkuTypeUUID(skuType.getSkuTypeUUID());
                skuValue.setSkuType(skuType.getSkuTypeName());
                ContentValues values = new ContentValues();
                values.put("skuValueUUID", skuValue.getSkuValueUUID());
                values.put("skuTypeUUID", skuType.getSkuTypeUUID());
                values.put("skuValue", skuValue.getSkuValue());
                // CONFLICT_REPLACE turns a write of an existing uuid into a replacement, so this
                // call both adds and edits values.
                if (db.insertWithOnConflict("t_sku_value", null, values, SQLiteDatabase.CONFLICT_REPLACE) == -1) {
                    return -1;
                }
                kept.add(skuValue.getSkuValueUUID());
            }
            // Stored values of this type that are missing from the list are deleted. For example,
            // saving A and C over stored A, B and C removes B.
            try (Cursor cursor = db.rawQuery("SELECT skuValueUUID FROM t_sku_value WHERE skuTypeUUID = ?", new String[]{skuType.getSkuTypeUUID()})) {
                while (cursor.moveToNext()) {
                    if (!kept.contains(cursor.getString(0))) {
                        db.delete("t_sku_value", "skuValueUUID = ?", new String[]{cursor.getString(0)});
                    }
                }
            }
            db.setTransactionSuccessful();
            return 0;
        } finally {
            db.endTransaction();
        }
    }

    /**
     * 商品表 t_goods(商品部分建立)的 skuUUID 经 t_sku 连到属性; 还没有商品表时没有商品使用
     */
    private static boolean isUsedByProduct(SQLiteDatabase db, String column, String uuid) {
        // A database without t_goods has no products, so the check returns false here.
        try (Cursor cursor = db.rawQuery("SELECT 1 FROM sqlite_master WHERE type = 'table' AND name = 't_goods'", null)) {
            if (!cursor.moveToFirst()) {
                return false;
            }
        }
        // column is placed in the SQL text as given, so callers pass only v.skuTypeUUID or
        // v.skuValueUUID. LIMIT 1 stops at the first matching product.
        try (Cursor cursor = db.rawQuery("SELECT 1 FROM t_goods p JOIN t_sku s ON s.skuUUID = p.skuUUID"
                + " JOIN t_sku_value v ON v.skuValueUUID = s.skuValueUUID WHERE " + column + " = ? LIMIT 1", new String[]{uuid})) {
            return cursor.moveToFirst();
        }
    }
}
