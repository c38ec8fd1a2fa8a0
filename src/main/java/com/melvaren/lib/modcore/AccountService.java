/*
 * Creates and checks payment accounts for two fixed keys in t_profile. Each account is two
 * key-value rows written together in one transaction, and the has-checks only test whether the
 * uuid row holds a non-empty value. These writes do not go through logChange, so they add nothing
 * to t_sync_log.
 */
package com.melvaren.lib.modcore;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.melvaren.lib.modcore.utils.BusinessUtils;

/**
 * 描述：收款账户. 账户的uuid存在t_profile里("account.wechat"、"account.alipay"), 名称存在"<键>.name"
 */
public class AccountService {

    /**
     * Also the prefix of the name row, e.g. "account.wechat.name".
     */
    static final String WECHAT = "account.wechat";
    static final String ALIPAY = "account.alipay";

    private final DatabaseService databaseService;

    AccountService(DatabaseService databaseService) {
        this.databaseService = databaseService;
    }

    public boolean hasWeChatAccount() {
        return !getAccountUUID(databaseService, WECHAT).isEmpty();
    }

    public int createWeChatAccount(String name) {
        return create(WECHAT, name);
    }

    public boolean hasAlipayAccount() {
        return !getAccountUUID(databaseService, ALIPAY).isEmpty();
    }

    public int createAlipayAccount(String name) {
        return create(ALIPAY, name);
    }

    private int create(String key, String name) {
        SQLiteDatabase db = databaseService.getWritableDatabase();
        db.beginTransaction();
        try {
            // Two rows: key to a new uuid and key + ".name" to the name; CONFLICT_REPLACE makes a
            // second create overwrite both with a fresh uuid.
            for (String[] row : new String[][]{{key, BusinessUtils.generateUUID()}, {key + ".name", name}}) {
                ContentValues values = new ContentValues();
                values.put("key", row[0]);
                values.put("value", row[1]);
                if (db.insertWithOnConflict("t_profile", null, values, SQLiteDatabase.CONFLICT_REPLACE) == -1) {
                    // Returning before setTransactionSuccessful makes endTransaction roll back, so
                    // a failed second row also drops the first.
                    return -1;
                }
            }
            db.setTransactionSuccessful();
            return 0;
        } finally {
            db.endTransaction();
        }
    }

    /**
     * 没有该账户时为空串
     */
    static String getAccountUUID(DatabaseService databaseService, String key) {
        try (Cursor cursor = databaseService.getReadableDatabase().query("t_profile", new String[]{"value"}, "key = ?",
                new String[]{key}, null, null, null)) {
            // A missing row and a null value both give "".
            return cursor.moveToFirst() && cursor.getString(0) != null ? cursor.getString(0) : "";
        }
    }
}
