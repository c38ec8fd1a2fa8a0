/*
 * Lists the current session's contacts, one row per contact, showing the name followed by the
 * phone when there is one.
 */
package com.melvaren.app.ui.contacts;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.melvaren.app.base.BaseListActivity;
import com.melvaren.lib.modcore.model.Contacts;
import com.melvaren.useragent.SessionManager;

import java.util.ArrayList;
import java.util.List;

/**
 * 通讯录: 往来单位(客户、供应商、会员)
 */
public class ContactsListActivity extends BaseListActivity {

    public static void start(Context context) {
        context.startActivity(new Intent(context, ContactsListActivity.class));
    }

    @Override
    protected void initWidget() {
        super.initWidget();
        setTitle("通讯录");
    }

    @Override
    protected List<String> loadRows() {
        List<String> rows = new ArrayList<>();
        for (Contacts contacts : SessionManager.getInstance(this).getCurrentSession().getServiceManager()
                .getContactsService().getContacts()) {
            // An empty or null phone shows the name alone; otherwise two spaces separate name and
            // phone.
            rows.add(TextUtils.isEmpty(contacts.phone) ? contacts.name : contacts.name + "  " + contacts.phone);
        }
        return rows;
    }

    @Override
    protected String getPageId() {
        return "ContactsListActivity";
    }
}
