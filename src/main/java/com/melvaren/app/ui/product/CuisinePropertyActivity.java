/*
 * Edits a dish's special-property text and returns it. The starting text arrives and goes back
 * under the same extra_property key, so a caller can pass the previous result straight back in.
 * Only the finished menu item sets RESULT_OK; leaving any other way keeps the default canceled
 * result.
 */
package com.melvaren.app.ui.product;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;

import com.melvaren.app.base.BaseActivity;
import com.melvaren.app.catering.R;

/**
 * 菜品特殊属性(如"微辣,中辣"), 点"完成"带回 extra_property
 */
public class CuisinePropertyActivity extends BaseActivity {

    private EditText propertyEt;

    public static void startForResult(Activity activity, String property, int requestCode) {
        Intent intent = new Intent(activity, CuisinePropertyActivity.class);
        intent.putExtra("extra_property", property);
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit);
        findWidget();
        // findWidget must run before initWidget, because initWidget writes into propertyEt, which
        // findWidget looks up.
        initWidget();
    }

    @Override
    protected void findWidget() {
        super.findWidget();
        propertyEt = findViewById(R.id.activity_edit_et);
    }

    @Override
    protected void initWidget() {
        super.initWidget();
        mTitleTv.setText("特殊属性");
        propertyEt.setHint("多个属性以逗号分隔");
        propertyEt.setText(getIntent().getStringExtra("extra_property"));
    }

    @Override
    protected String getPageId() {
        return "CuisinePropertyActivity";
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_finished, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_item_finished) {
            // The text is trimmed before being returned, so " 微辣,中辣 " comes back as 微辣,中辣. This
            // screen does not split it on commas.
            setResult(RESULT_OK, new Intent().putExtra("extra_property", propertyEt.getText().toString().trim()));
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
