package com.melvaren.lib.modcore;

import android.database.Cursor;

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
}
