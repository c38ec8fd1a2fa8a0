/*
 * Edits one category's name and writes it straight to the category content provider. The category
 * comes from the extra.category intent extra, or is a new empty one when that is absent. On the
 * finish menu item, a non-empty name is inserted when the category has no uuid; otherwise it
 * updates the row with that uuid, carrying memo and property along. The screen then closes, while
 * an empty name only shows a toast and keeps the screen open.
 */
package com.melvaren.app.ui.type;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.Toast;

import com.melvaren.app.base.BaseActivity;
import com.melvaren.app.res.base.R;
import com.melvaren.lib.modcore.model.Category;
import com.melvaren.lib.modservice.provider.ManifestNotifier;

/**
 * 类型添加和修改界面
 */
public class CategoryModifyActivity extends BaseActivity {

    private EditText nameField; // 名称编辑框

    /**
     * Never null after initWidget; an empty uuid chooses insert over update.
     */
    private Category category;

    @Override
    protected void findWidget() {
        super.findWidget();
        nameField = (EditText) findViewById(R.id.type_name_et);
    }

    @Override
    protected String getPageId() {
        return "CategoryModifyActivity";
    }

    @Override
    protected void initWidget() {
        super.initWidget();
        mTitleTv.setText("添加类型");
        category = getIntent().getParcelableExtra("extra.category");
        if (category == null) {
            category = new Category();
        }
        nameField.setText(category.getName());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must be set before findWidget looks up nameField, and initWidget then fills
        // that field, so these three calls must keep this order.
        setContentView(R.layout.activity_modify_category);

        findWidget();
        initWidget();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_finished, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_item_finished) {
            String content = nameField.getText().toString();
            if (TextUtils.isEmpty(content)) {
                Toast toast = Toast.makeText(this, "请输入分类名字", Toast.LENGTH_LONG);
                toast.show();
            } else {
                ContentValues values = new ContentValues();
                values.put("name", content);
                ContentResolver resolver = getContentResolver();
                if (TextUtils.isEmpty(category.getUuid())) {
                    resolver.insert(ManifestNotifier.CategoryUris.getContentUri(getPackageName()), values);
                } else {
                    // The row is matched by the uuid in the values, with no selection, and memo
                    // and property are sent back unchanged.
                    values.put("uuid", category.getUuid());
                    values.put("memo", category.getMemo());
                    values.put("property", category.getProperty());
                    resolver.update(ManifestNotifier.CategoryUris.getContentUri(getPackageName()), values, null, null);
                }
                finish();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

}
