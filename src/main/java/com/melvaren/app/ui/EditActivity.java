/*
 * Lets the user edit one text value and returns it to the caller through an activity result.
 * Launch extras carry the starting value, a hint, whether an empty result is allowed, and a list
 * of values the result must not equal. initWidget loads them, and onClick checks them when Save is
 * tapped before finishing with RESULT_OK.
 */
package com.melvaren.app.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.melvaren.app.base.BaseActivity;
import com.melvaren.app.ui.res.R;
import com.melvaren.app.widget.ButtonTouchListener;
import com.melvaren.lib.common.util.ToastUtils;

import java.util.ArrayList;
import java.util.List;

public class EditActivity extends BaseActivity implements View.OnClickListener {

    private String defaultValue;
    private EditText editText;
    private TextView titleText;
    private View backButton;
    private TextView functionButton;
    private List<String> duplicateValues;

    /**
     * Shortest form: empty results are rejected and no duplicate list is sent.
     */
    public static void startForResult(Activity context, int requestCode, String defaultValue, String hintText) {
        startForResult(context, requestCode, defaultValue, hintText, false);
    }

    public static void startForResult(Activity context, int requestCode, String defaultValue, String hintText, boolean resultCanBeEmpty) {
        startForResult(context, requestCode, defaultValue, hintText, resultCanBeEmpty, null);
    }

    /**
     * A null duplicateValues list turns the duplicate check off.
     */
    public static void startForResult(Activity context, int requestCode, String defaultValue, String hintText, boolean resultCanBeEmpty, ArrayList<String> duplicateValues) {
        Intent intent = new Intent(context, EditActivity.class);
        intent.putExtra("extra.defaultValue", defaultValue);
        intent.putExtra("extra.hintText", hintText);
        intent.putExtra("extra.resultCanBeEmpty", resultCanBeEmpty);
        intent.putStringArrayListExtra("extra.duplicateValues", duplicateValues);
        context.startActivityForResult(intent, requestCode);
    }

    /**
     * Sends no empty flag and no duplicate list, so empty text is rejected and no duplicate check
     * runs; the result goes to the fragment's onActivityResult.
     */
    public static void startFromFragment(Fragment fragment, int requestCode, String defaultValue, String hintText) {
        Intent intent = new Intent(fragment.getActivity(), EditActivity.class);
        intent.putExtra("extra.defaultValue", defaultValue);
        intent.putExtra("extra.hintText", hintText);
        fragment.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void findWidget() {
        super.findWidget();
        backButton = findViewById(R.id.common_title_back_btn);
        titleText = (TextView) findViewById(R.id.common_title_content_tv);
        functionButton = (TextView) findViewById(R.id.common_title_function_tv);
        editText = (EditText) findViewById(R.id.activity_edit_et);
    }

    @Override
    protected String getPageId() {
        return "EditActivity";
    }

    @Override
    protected void initWidget() {
        super.initWidget();

        defaultValue = getIntent().getStringExtra("extra.defaultValue");
        String hintText = getIntent().getStringExtra("extra.hintText");
        if (hintText == null) {
            hintText = "";
        }

        // A hint appears only when there is no starting value and the hint text is non-empty; a
        // null hint was turned into "" above and so shows none. Hint "name" shows the type_in
        // string followed by name.
        if (TextUtils.isEmpty(defaultValue)) {
            editText.setText("");
            if (!TextUtils.isEmpty(hintText)) {
                editText.setHint(getString(R.string.type_in) + hintText);
            }
        } else {
            editText.setText(defaultValue);
        }

        duplicateValues = getIntent().getStringArrayListExtra("extra.duplicateValues");

        titleText.setText("编辑");
        functionButton.setText("保存");
        functionButton.setVisibility(View.VISIBLE);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.common_title_back_btn) {
            onBackPressed();
        } else if (id == R.id.common_title_function_tv) {
            String text = editText.getText().toString();
            // Empty text passes only when the caller allowed it; the duplicate check still runs
            // after that, so an allowed empty string is refused if the list contains it.
            boolean resultCanBeEmpty = getIntent().getBooleanExtra("extra.resultCanBeEmpty", false);
            if (resultCanBeEmpty || !TextUtils.isEmpty(text)) {

                // The check is exact and case-sensitive with no trimming: with ["A", "B"], typing
                // A is refused and the page stays open, while " A" or "a" passes.
                if (isDuplicate(text)) {
                    ToastUtils.show(this, R.string.tip_duplicate_type_in);
                    return;
                }

                // The result reuses the launch intent, so the caller also gets the hint and flags
                // back, plus the original value under extra.defaultValue beside the new one under
                // extra.result.
                Intent i = getIntent();
                i.putExtra("extra.result", text);
                i.putExtra("extra.defaultValue", defaultValue);
                setResult(RESULT_OK, i);
                finish();
            } else {
                ToastUtils.show(this, R.string.tip_empty_type_in);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit);
        mContext = this;

        findWidget();
        initWidget();
        setListener();
    }

    @Override
    protected void setListener() {
        // One touch listener instance serves both title buttons.
        ButtonTouchListener buttonTouchListener = new ButtonTouchListener();
        functionButton.setOnClickListener(this);
        backButton.setOnClickListener(this);
        functionButton.setOnTouchListener(buttonTouchListener);
        backButton.setOnTouchListener(buttonTouchListener);
    }

    private boolean isDuplicate(String text) {
        return duplicateValues != null && duplicateValues.contains(text);
    }
}
