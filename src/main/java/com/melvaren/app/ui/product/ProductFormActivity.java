/*
 * Builds a product-editing sub-page as a vertical list of label-and-input rows, and acts when the
 * "finished" menu item is tapped. onCreate sets the layout and calls findWidget to bind
 * formLayout. It then calls initWidget, which sets the title from getFormTitle and calls initRows,
 * so subclasses add their rows in initRows through addRow and addCheckRow and keep the widgets
 * these return. The finished menu item calls onFinished, where subclasses read those widgets back,
 * numbers through numberOf.
 */
package com.melvaren.app.ui.product;

import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melvaren.app.base.BaseActivity;
import com.melvaren.app.catering.R;

/**
 * 商品编辑的子页面基类: 一列"名称 + 输入框"的行, 点"完成"时调用onFinished
 */
public abstract class ProductFormActivity extends BaseActivity {

    /**
     * Container that every row is appended to. It is null until findWidget runs, so addRow and
     * addCheckRow work only from initRows onward.
     */
    protected LinearLayout formLayout;

    /**
     * 标题
     */
    protected abstract String getFormTitle();

    /**
     * 建立各行
     */
    protected abstract void initRows();

    /**
     * 点了"完成"
     */
    protected abstract void onFinished();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_product_form);
        // findWidget must run before initWidget, because initRows adds views into formLayout.
        findWidget();
        initWidget();
    }

    @Override
    protected void findWidget() {
        super.findWidget();
        formLayout = findViewById(R.id.product_form_ll);
    }

    @Override
    protected void initWidget() {
        super.initWidget();
        mTitleTv.setText(getFormTitle());
        initRows();
    }

    @Override
    protected String getPageId() {
        // Each subclass reports its own simple class name as the page id, e.g.
        // "ProductSkuActivity".
        return getClass().getSimpleName();
    }

    /**
     * 加一行输入
     *
     * @param number 只能输入数字
     */
    protected EditText addRow(String label, String value, boolean number) {
        // Inflated with attachToRoot false so the row takes formLayout's layout params; it is
        // added explicitly further down.
        View row = LayoutInflater.from(this).inflate(R.layout.item_product_form, formLayout, false);
        ((TextView) row.findViewById(R.id.product_form_label_tv)).setText(label);
        EditText input = row.findViewById(R.id.product_form_value_et);
        if (number) {
            // The number class with the decimal flag accepts input such as "12.5" but not a sign.
            input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        }
        input.setText(value);
        formLayout.addView(row);
        // The caller keeps this EditText so onFinished can read the row's value.
        return input;
    }

    /**
     * 加一行勾选
     */
    protected CheckBox addCheckRow(String label, boolean checked) {
        CheckBox checkBox = new CheckBox(this);
        checkBox.setText(label);
        checkBox.setChecked(checked);
        formLayout.addView(checkBox);
        return checkBox;
    }

    /**
     * 输入框里的数字, 空或不是数字时为0
     */
    protected static double numberOf(EditText input) {
        try {
            // " 12.5 " gives 12.5. An empty string or "abc" throws NumberFormatException and
            // yields 0, so a blank price field saves as 0.
            return Double.parseDouble(input.getText().toString().trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_finished, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the finished item is consumed here; returning true stops further handling, and any
        // other item goes to super.
        if (item.getItemId() == R.id.menu_item_finished) {
            onFinished();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
