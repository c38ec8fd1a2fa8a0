/*
 * Edits a cuisine's binding ids on two takeout platforms, numbered 1 and 2. It covers the cuisine
 * itself and, unless SKUs are hidden, each product item. addInputs adds two inputs per
 * TakeoutInfo, so infos and inputs stay index-aligned in pairs. save writes each input back into
 * its TakeoutInfo and returns the changed cuisine.
 */
package com.melvaren.app.ui.product;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melvaren.app.base.BaseActivity;
import com.melvaren.app.catering.R;
import com.melvaren.lib.modcore.model.Cuisine;
import com.melvaren.lib.modcore.model.TakeoutInfo;
import com.melvaren.lib.common.util.ToastUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 菜品的外卖信息: 菜品(多规格时还有各规格)在美团(1)、饿了么(2)的编号; 保存后带回修改过的菜品
 */
public class TakeoutInfoActivity extends BaseActivity {

    /**
     * Indexed by platform number; slot 0 is empty so platforms 1 and 2 index it directly.
     */
    private static final String[] PLATFORMS = {"", "美团", "饿了么"};

    private Cuisine cuisine;
    /**
     * 每个输入框对应的外卖信息, 平台依次为1、2
     */
    private final List<TakeoutInfo> infos = new ArrayList<>();
    private final List<EditText> inputs = new ArrayList<>();

    public static void startForResult(Activity activity, Cuisine cuisine, int requestCode) {
        Intent intent = new Intent(activity, TakeoutInfoActivity.class);
        intent.putExtra("extra.cuisine", cuisine);
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        cuisine = getIntent().getParcelableExtra("extra.cuisine");
        if (cuisine == null) {
            // 没有菜品(如直接打开页面)时关闭
            ToastUtils.show(this, "菜品不存在");
            finish();
            return;
        }
        setContentView(R.layout.activity_takeout_info);
        findWidget();
        initWidget();
    }

    @Override
    protected String getPageId() {
        return "TakeoutInfoActivity";
    }

    @Override
    protected void initWidget() {
        super.initWidget();
        mTitleTv.setText("外卖信息");
        TextView saveTv = findViewById(R.id.common_title_function_tv);
        saveTv.setText("保存");
        saveTv.setVisibility(View.VISIBLE);
        saveTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });
        addInputs(cuisine.name, cuisine.takeout);
        // The loop stops at once when isSKUHidden is set, so then only the cuisine's own pair of
        // inputs appears.
        for (int i = 0; !cuisine.isSKUHidden && i < cuisine.productItems.length; i++) {
            addInputs(cuisine.productItems[i].skuName, cuisine.productItems[i].takeout);
        }
    }

    private void addInputs(String name, TakeoutInfo info) {
        LinearLayout container = findViewById(R.id.takeout_info_ll);
        for (int platform = 1; platform <= 2; platform++) {
            EditText input = new EditText(this);
            input.setHint(name + " " + PLATFORMS[platform] + "编号");
            input.setText(info.getBindID(platform));
            container.addView(input);
            // The same TakeoutInfo is added twice, once for each platform input.
            infos.add(info);
            inputs.add(input);
        }
    }

    private void save() {
        for (int i = 0; i < inputs.size(); i++) {
            String bindId = inputs.get(i).getText().toString().trim();
            // The platform comes from the position: even indexes are platform 1, odd are platform
            // 2. Index 3 is therefore the first product item's platform 2. A blank input stores
            // null.
            infos.get(i).setBindID(i % 2 + 1, bindId.isEmpty() ? null : bindId);
        }
        // The edited TakeoutInfo objects are the cuisine's own takeout fields, so the returned
        // cuisine carries the changes.
        setResult(RESULT_OK, new Intent().putExtra("extra.cuisine", cuisine));
        finish();
    }
}
