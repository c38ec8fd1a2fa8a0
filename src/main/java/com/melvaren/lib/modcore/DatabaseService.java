package com.melvaren.lib.modcore;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 描述：账本数据库, 每个账本一个文件
 */
public class DatabaseService extends SQLiteOpenHelper {

    private static final int DB_VERSION = 1;

    public DatabaseService(Context context, String dbName) {
        super(context, dbName, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE t_category (uuid TEXT PRIMARY KEY, name TEXT NOT NULL, memo TEXT, property TEXT, sortIndex INTEGER NOT NULL DEFAULT 0)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
