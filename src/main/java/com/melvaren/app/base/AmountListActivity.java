/*
 * Lists named amounts stored in a local database table with uuid, name and amount columns.
 * loadRows reads the table in rowid order and fills both the visible rows and a parallel list of
 * uuids, so a clicked position maps to the row's key. The title bar action opens a form that
 * inserts a row, and clicking a row asks to delete it; both then call refresh, which reloads both
 * lists.
 */
package com.melvaren.app.base;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melvaren.app.catering.R;
import com.melvaren.app.util.DialogUtils;
import com.melvaren.app.util.MoneyFormatter;
import com.melvaren.lib.common.util.ToastUtils;
import com.melvaren.useragent.SessionManager;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * 描述：名称与金额的列表(卡券、套餐), 存在本机数据库的一张表(uuid, name, amount)里;
 * 标题栏"新增"加一行, 点一行可删除
 */
public abstract class AmountListActivity extends BaseListActivity {

    /**
     * Same order and size as the rows from the last loadRows, so uuids.get(position) is the key of
     * the row shown at position.
     */
    private final List<String> uuids = new ArrayList<>();

    protected abstract String getTable();

    /**
     * 金额的叫法, 如面额、售价
     */
    protected abstract String getAmountName();

    @Override
    protected void initWidget() {
        super.initWidget();
        TextView add = findViewById(R.id.common_title_function_tv);
        add.setText("新增");
        add.setVisibility(View.VISIBLE);
        add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAddDialog();
            }
        });
    }

    private SQLiteDatabase db() {
        // Opens the writable database of the current session on every call; nothing is cached
        // here.
        return SessionManager.getInstance(this).getCurrentSession().getServiceManager().getDatabaseService().getWritableDatabase();
    }

    @Override
    protected List<String> loadRows() {
        uuids.clear();
        List<String> rows = new ArrayList<>();
        // Ordering by rowid lists rows in insertion order, and the try-with-resources closes the
        // cursor even if reading fails.
        try (Cursor cursor = db().query(getTable(), new String[]{"uuid", "name", "amount"}, null, null, null, null, "rowid")) {
            while (cursor.moveToNext()) {
                uuids.add(cursor.getString(0));
                rows.add(cursor.getString(1) + "  " + getAmountName() + " " + MoneyFormatter.formatMoney(cursor.getDouble(2)));
            }
        }
        return rows;
    }

    private void showAddDialog() {
        final EditText name = new EditText(this);
        name.setHint("名称");
        final EditText amount = new EditText(this);
        amount.setHint(getAmountName());
        // Limits the keyboard to digits with a decimal point; the text is still checked before
        // parsing.
        amount.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        LinearLayout form = new LinearLayout(this);
        form.setOrientation(LinearLayout.VERTICAL);
        form.addView(name);
        form.addView(amount);
        // The positive button gets a null listener here and is replaced after show(), because
        // getButton returns the button only once the dialog is shown and the replacement keeps the
        // dialog open until dismiss() is called.
        final AlertDialog dialog = new AlertDialog.Builder(this).setTitle("新增" + getTitle()).setView(form)
                .setPositiveButton("保存", null).setNegativeButton("取消", null).show();
        // 名称或金额没填时不关闭
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String amountText = amount.getText().toString().trim();
                // A lone "." is rejected, since Double.parseDouble would throw on it.
                if (TextUtils.isEmpty(name.getText().toString().trim()) || TextUtils.isEmpty(amountText) || ".".equals(amountText)) {
                    ToastUtils.show(mContext, "请填写名称和" + getAmountName());
                    return;
                }
                ContentValues values = new ContentValues();
                // A fresh random uuid is the key that later deletes this row.
                values.put("uuid", UUID.randomUUID().toString());
                values.put("name", name.getText().toString().trim());
                values.put("amount", Double.parseDouble(amountText));
                db().insert(getTable(), null, values);
                dialog.dismiss();
                refresh();
            }
        });
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
        DialogUtils.showConfirmDialog(this, null, "删除" + adapter.getItem(position) + "?", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Deletes by the uuid at the clicked position, then refresh reloads the rows and
                // uuids so later positions match again.
                db().delete(getTable(), "uuid = ?", new String[]{uuids.get(position)});
                refresh();
            }
        }, null);
    }
}
