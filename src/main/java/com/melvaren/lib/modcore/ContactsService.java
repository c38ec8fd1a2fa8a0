/*
 * Reads contacts, sets a member's discount from their stored-value balance and the shop's
 * stored-card rate, and saves that rate. getContacts copies rows into Contacts objects, while
 * queryContacts hands back a live cursor with two more columns. Discount writes update tables
 * directly and add nothing to t_sync_log.
 */
package com.melvaren.lib.modcore;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.melvaren.lib.modcore.model.Contacts;

import java.util.ArrayList;
import java.util.List;

/**
 * 描述：往来单位(t_contacts)的读取
 */
public class ContactsService {

    private final DatabaseService databaseService;

    ContactsService(DatabaseService databaseService) {
        this.databaseService = databaseService;
    }

    public List<Contacts> getContacts() {
        List<Contacts> list = new ArrayList<>();
        try (Cursor cursor = databaseService.getReadableDatabase().query("t_contacts",
                new String[]{"uuid", "name", "phone"}, null, null, null, null, "rowid")) {
            while (cursor.moveToNext()) {
                Contacts contacts = new Contacts();
                contacts.uuid = cursor.getString(0);
                contacts.name = cursor.getString(1);
                contacts.phone = cursor.getString(2);
                list.add(contacts);
            }
        }
        return list;
    }

    /**
     * 会员的储值折扣: 有储值余额的会员用店里设的储值卡折扣(t_profile的"storedCard.discount"), 否则不打折
     */
    public int updateMemberDiscount(Contacts contacts) {
        SQLiteDatabase db = databaseService.getWritableDatabase();
        double discount = 1;
        // Two scalar subqueries in a SELECT without FROM yield exactly one row: the member's
        // stored-value total, 0 when none, and the profile rate or NULL.
        try (Cursor cursor = db.rawQuery("SELECT (SELECT IFNULL(SUM(amount), 0) FROM t_stored_value WHERE contactUUID = ?), "
                + "(SELECT value FROM t_profile WHERE key = ?)", new String[]{contacts.getUuid(), "storedCard.discount"})) {
            // Example: total 200 and rate 0.9 give 0.9; a total of 0 or less, or no rate set,
            // keeps 1, meaning no discount.
            if (cursor.moveToFirst() && cursor.getDouble(0) > 0 && !cursor.isNull(1)) {
                discount = cursor.getDouble(1);
            }
        }
        ContentValues values = new ContentValues();
        values.put("discount", discount);
        // Zero updated rows means no such contact; the passed object is then left unchanged.
        if (db.update("t_contacts", values, "uuid = ?", new String[]{contacts.getUuid()}) == 0) {
            return -1;
        }
        contacts.discount = discount;
        return 0;
    }

    /**
     * 店里设的储值卡折扣(t_profile的"storedCard.discount"), 如0.9
     */
    public int setStoredCardDiscount(double discount) {
        ContentValues values = new ContentValues();
        values.put("key", "storedCard.discount");
        // The double goes into t_profile's TEXT value column, and updateMemberDiscount reads it
        // back with getDouble.
        values.put("value", discount);
        return databaseService.getWritableDatabase().insertWithOnConflict("t_profile", null, values,
                SQLiteDatabase.CONFLICT_REPLACE) == -1 ? -1 : 0;
    }

    /**
     * 往来单位的游标: uuid, name, phone, discount, relationships
     */
    public Cursor queryContacts() {
        // The caller owns the cursor and must close it.
        return databaseService.getReadableDatabase().query("t_contacts",
                new String[]{"uuid", "name", "phone", "discount", "relationships"}, null, null, null, null, "rowid");
    }
}
