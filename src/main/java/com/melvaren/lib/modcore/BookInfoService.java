/*
 * Reads and writes shop-level settings in two places: shop mode in t_profile, which stays local,
 * and the main cashier address in t_book_info, whose writes go through logChange so they are
 * recorded in t_sync_log for pushing. Setters return or write directly; getters fall back to a
 * default when no row exists.
 */
package com.melvaren.lib.modcore;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.melvaren.lib.modcore.model.BookInfo;

/**
 * 描述：账本(店铺)信息: t_profile里的"book.shopMode" 0 快餐, 1 桌台; 同步的t_book_info里的"book.mainCashierHost" 主收银机的地址
 */
public class BookInfoService {

    private final DatabaseService databaseService;

    BookInfoService(DatabaseService databaseService) {
        this.databaseService = databaseService;
    }

    public BookInfo getBookInfo() {
        BookInfo bookInfo = new BookInfo();
        try (Cursor cursor = databaseService.getReadableDatabase().query("t_profile", new String[]{"value"},
                "key = ?", new String[]{"book.shopMode"}, null, null, null)) {
            if (cursor.moveToFirst() && cursor.getString(0) != null) {
                // Without a row the mode stays at BookInfo's default; a non-numeric value makes
                // parseInt throw NumberFormatException.
                bookInfo.shopMode = Integer.parseInt(cursor.getString(0));
            }
        }
        return bookInfo;
    }

    public int setShopMode(int shopMode) {
        ContentValues values = new ContentValues();
        values.put("key", "book.shopMode");
        values.put("value", String.valueOf(shopMode));
        // REPLACE overwrites the single book.shopMode row; -1 means the insert failed.
        return databaseService.getWritableDatabase().insertWithOnConflict("t_profile", null, values,
                SQLiteDatabase.CONFLICT_REPLACE) == -1 ? -1 : 0;
    }

    /**
     * 主收银机的地址(http://ip:6688), 没有时为空串
     */
    public String getMainCashierHost() {
        // t_book_info uses its uuid column as the item name.
        try (Cursor cursor = databaseService.getReadableDatabase().query("t_book_info", new String[]{"value"},
                "uuid = ?", new String[]{"book.mainCashierHost"}, null, null, null)) {
            return cursor.moveToFirst() && cursor.getString(0) != null ? cursor.getString(0) : "";
        }
    }

    public void setMainCashierHost(String host) {
        ContentValues values = new ContentValues();
        values.put("uuid", "book.mainCashierHost");
        values.put("value", host);
        SQLiteDatabase db = databaseService.getWritableDatabase();
        db.beginTransaction();
        try {
            // Row and log entry share one transaction, so an interruption between them leaves
            // neither written.
            db.insertWithOnConflict("t_book_info", null, values, SQLiteDatabase.CONFLICT_REPLACE);
            databaseService.logChange(db, "t_book_info", "book.mainCashierHost", "upsert", values);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }
}
