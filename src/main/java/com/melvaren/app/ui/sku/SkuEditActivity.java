/*
 * Edits one SKU type and its list of values: the type comes from the launching intent (a blank
 * SKUType when none is given), its name is edited in a text field, and its values are shown in a
 * ListView fed by the ISkuEditPresenter through showSkuValues. Value edits set hasChanged, which
 * decides at save time whether the data presenter adds or updates the type or the edit presenter
 * saves. A loading dialog shown while saving is dismissed by confirmSave, onSaveFailed or
 * onDestroy.
 */
package com.melvaren.app.ui.sku;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.melvaren.app.base.BaseActivity;
import com.melvaren.app.util.DialogUtils;
import com.melvaren.app.view.sku.SkuEditView;
import com.melvaren.app.view.smallshop.SkuDataView;
import com.melvaren.app.view.smallshop.SkuListView;
import com.melvaren.app.presenter.IPresenter;
import com.melvaren.app.presenter.PresenterBinder;
import com.melvaren.app.presenter.sku.ISkuEditPresenter;
import com.melvaren.app.presenter.smallshop.ISmallShopDataPresenter;
import com.melvaren.app.res.base.R;
import com.melvaren.app.ui.sku.adapter.SkuValueAdapter;
import com.melvaren.app.widget.LoadingDialogs;
import com.melvaren.lib.common.util.ToastUtils;
import com.melvaren.lib.modcore.model.SKUType;
import com.melvaren.lib.modcore.model.SKUValue;
import com.melvaren.lib.modcore.utils.BusinessUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 描述：规格编辑页面
 */
public class SkuEditActivity extends BaseActivity implements TextWatcher, View.OnClickListener,
        SkuEditView, SkuListView, SkuDataView,SkuValueAdapter.SkuValueActionListener {
    private ISkuEditPresenter skuEditPresenter;
    protected ISmallShopDataPresenter smallShopDataPresenter;
    private LinearLayout typeTitleLayout;//type title ly
    private View footerView;
    private ListView skuListView;
    /**
     * Created on the first showSkuValues call and reused afterwards.
     */
    private SkuValueAdapter adapter;
    private EditText skuTypeNameEt;//规格类型
    /**
     * Set only by onSkuValueChanged; name edits alone leave it false, so they are saved through
     * skuEditPresenter.save().
     */
    protected boolean hasChanged = false;
    /**
     * Holds the last "正在保存" dialog so confirmSave, onSaveFailed and onDestroy can close it.
     */
    private Dialog loadingDialog;//loading
    /**
     * Never null after onCreate; initTitle, afterTextChanged and the save path all dereference it.
     */
    private SKUType skuType;

    /**
     * 启动本页面
     */
    public static void start(Context context) {
        Intent intent = new Intent(context, SkuEditActivity.class);
        context.startActivity(intent);
    }

    /**
     * 启动本页面
     */
    public static void start(Context context, SKUType skuType) {
        Intent intent = new Intent(context, SkuEditActivity.class);
        // The edit form reads this same key back in onCreate; without it a blank type is edited.
        intent.putExtra("extra_value_sku_type", skuType);
        context.startActivity(intent);
    }

    /**
     * 初始化标题
     */
    private void initTitle() {
        // A blank type (no extra) has an empty name, so the page shows the add title and leaves
        // the field empty.
        if (TextUtils.isEmpty(skuType.getSkuTypeName())) {
            mTitleTv.setText("添加规格");
        } else {
            String skuName = skuType.getSkuTypeName();
            mTitleTv.setText(skuName + "编辑");
            skuTypeNameEt.setText(skuName);
        }
    }

    @Override
    protected String getPageId() {
        return "SkuEditActivity";
    }

    @Override
    protected void findWidget() {
        super.findWidget();
        skuTypeNameEt = (EditText) findViewById(R.id.sku_edit_type_name_et);
        skuListView = (ListView) findViewById(R.id.sku_list_lv);
        // Inflated against the ListView for layout params but not attached; showSkuValues adds it
        // as a footer.
        footerView = LayoutInflater.from(this).inflate(R.layout.activity_edit_sku_footer, skuListView, false);
        typeTitleLayout = (LinearLayout) findViewById(R.id.sku_type_title_ly);
    }

    @Override
    protected void initWidget() {
        super.initWidget();
        initTitle();
        // Puts the cursor after any prefilled name.
        skuTypeNameEt.setSelection(skuTypeNameEt.getText().length());
        if (getResources().getBoolean(R.bool.sku_type_edit_title_visible)) {
            typeTitleLayout.setVisibility(View.VISIBLE);
        } else {
            typeTitleLayout.setVisibility(View.GONE);
        }
    }

    @Override
    protected void setListener() {
        super.setListener();
        // Attached after initTitle has filled the field, so prefilling does not run
        // afterTextChanged.
        skuTypeNameEt.addTextChangedListener(this);
        footerView.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Only the footer is registered here, so this case fires only if the footer layout
            // root carries this id.
            case R.id.activity_sku_add_property:
                skuEditPresenter.addSkuValue("");
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // skuEditPresenter is assigned only in addPresenter, so the presenter must be delivered
        // there before loadSkuValue runs at the end of onCreate.
        PresenterBinder.bind(this, ISkuEditPresenter.class);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_sku);
        // Read before findWidget/initWidget because initTitle uses skuType.
        skuType = getIntent().getParcelableExtra("extra_value_sku_type");
        if (skuType == null) {
            skuType = new SKUType();
        }
        findWidget();
        initWidget();
        setListener();

        // presenter取值
        skuEditPresenter.loadSkuValue(skuType);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_edit_save, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        DialogUtils.dismiss(loadingDialog);
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_item_save) {
            // Value edits go to the data presenter; anything else falls back to
            // skuEditPresenter.save().
            if (hasChanged && smallShopDataPresenter != null) {
                ArrayList<SKUValue> skuValues = adapter.getValues();
                // An empty UUID marks a type not yet stored: a UUID is generated and the type is
                // added; otherwise the stored type is updated.
                if (TextUtils.isEmpty(skuType.getSkuTypeUUID())) {
                    skuType.setSkuTypeUUID(BusinessUtils.generateUUID());
                    loadingDialog = LoadingDialogs.show(mContext, "正在保存");
                    smallShopDataPresenter.addSku(skuType, skuValues);
                } else {
                    loadingDialog = LoadingDialogs.show(mContext, "正在保存");
                    smallShopDataPresenter.updateSku(skuType, skuValues);
                }
            } else {
                skuEditPresenter.save();
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        // Keeps skuType's name in step with the field on every edit.
        skuType.setSkuTypeName(s.toString());
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void showToast(String tips) {
        ToastUtils.show(this, tips);
    }

    @Override
    public void confirmSave() {
        // Closes any save dialog before the edit presenter saves.
        DialogUtils.dismiss(loadingDialog);
        skuEditPresenter.save();
    }

    @Override
    public void showDeleteConfirm(String msg) {
        DialogUtils.showMessageDialog(mContext, "删除规格属性", msg);
    }

    @Override
    public void onMessage(String msg) {
    }

    @Override
    public void onError(String error) {
    }

    @Override
    public void onSkuValueChanged(String oldName, String newName) {
        hasChanged = true;
    }


    @Override
    public void addPresenter(IPresenter presenter) {
        super.addPresenter(presenter);
        if (presenter instanceof ISkuEditPresenter) {
            skuEditPresenter = (ISkuEditPresenter) presenter;
        }
    }

    @Override
    public void showSkuValues(List<SKUValue> values) {
        if (adapter == null) {
            // ListView footers are added before setAdapter so the footer is wrapped with the
            // adapter; later calls only swap the data.
            skuListView.addFooterView(footerView);
            adapter = new SkuValueAdapter(mContext, values);
            skuListView.setAdapter(adapter);
            adapter.setActionListener(this);
        } else {
            adapter.setValues(values);
        }
    }

    @Override
    public void onSkuValueDelete(SKUValue skuValue) {
        // Removal is left to the presenter, which is expected to push the new list back through
        // showSkuValues.
        skuEditPresenter.removeSkuValue(skuValue);
    }

    @Override
    public void onSaveFailed(String msg) {
        // Closes the save dialog so the page is usable again, then shows the failure text.
        DialogUtils.dismiss(loadingDialog);
        ToastUtils.show(mContext, msg);
    }
}
