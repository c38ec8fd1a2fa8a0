/*
 * Creates a new table region or renames an existing one. It is launched by start or startForResult
 * with an optional region and the other region names to reject. initWidget reads these extras, and
 * the save menu item validates the name and hands it to the region presenter. onSaveResult closes
 * the page and, when launched for a result, returns the name and id.
 */
package com.melvaren.app.ui.table;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.TextView;

import com.melvaren.app.base.BaseActivity;
import com.melvaren.app.presenter.IPresenter;
import com.melvaren.app.presenter.PresenterBinder;
import com.melvaren.app.presenter.table.ITableRegionPresenter;
import com.melvaren.app.res.base.R;
import com.melvaren.app.util.DialogUtils;
import com.melvaren.app.view.table.RegionView;
import com.melvaren.app.widget.LoadingDialogs;
import com.melvaren.lib.common.util.ToastUtils;
import com.melvaren.lib.modcore.model.TableRegion;
import com.melvaren.lib.modcore.utils.BusinessUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 桌台区域编辑的页面
 */
public class TableRegionEditActivity extends BaseActivity implements RegionView {

    /**
     * Static, so it holds the choice of whichever start method ran last, for all instances.
     */
    private static boolean startedForResult;

    private TextView nameLabel;
    private EditText nameEdit;
    private Dialog savingDialog;

    private TableRegion region;
    /**
     * Generated only when no region was passed in; when editing an existing region it keeps its
     * default 0, and that value goes to saveTableRegion and the result.
     */
    private long regionId;

    private List<String> duplicateNames;

    private ITableRegionPresenter regionPresenter;

    /**
     * 启动 {@link TableRegionEditActivity}.
     *
     * @param activity      {@link Activity}.
     * @param requestCode   请求码.
     * @param tableRegion   选择中桌台区域信息.
     * @param duplicateArea 除被编辑的区域以外, 用于检查重复性的区域名字列表.
     */
    public static void startForResult(Activity activity, int requestCode, TableRegion tableRegion,
                                      ArrayList<String> duplicateArea) {
        startedForResult = true;
        Intent intent = new Intent(activity, TableRegionEditActivity.class);
        intent.putExtra("extra.tableRegion", tableRegion);
        intent.putStringArrayListExtra("extra.duplicate_names", duplicateArea);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * 启动 {@link TableRegionEditActivity}.
     *
     * @param context       上下文对象.
     * @param tableRegion   选择的桌台区域信息.
     * @param duplicateArea 除被编辑的区域以外, 用于检查重复性的区域名字列表.
     */
    public static void start(Context context, TableRegion tableRegion, ArrayList<String> duplicateArea) {
        startedForResult = false;

        Intent intent = new Intent(context, TableRegionEditActivity.class);
        intent.putExtra("extra.tableRegion", tableRegion);
        intent.putStringArrayListExtra("extra.duplicate_names", duplicateArea);
        context.startActivity(intent);
    }

    /**
     * A missing name list means no name counts as a duplicate; the match is exact, so "A区 "
     * differs from "A区".
     */
    private boolean isDuplicateName(String name) {
        return duplicateNames != null && duplicateNames.contains(name);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        PresenterBinder.bind(this, ITableRegionPresenter.class);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_type);
        findWidget();
        initWidget();
    }

    @Override
    protected void findWidget() {
        super.findWidget();
        nameLabel = (TextView) findViewById(R.id.type_name_tv);
        nameEdit = (EditText) findViewById(R.id.type_name_et);
    }

    @Override
    protected void initWidget() {
        super.initWidget();

        mTitleTv.setText("添加区域");
        nameLabel.setText("区域命名");
        nameEdit.setHint("如“A区”，“B区”");

        region = getIntent().getParcelableExtra("extra.tableRegion");
        if (region == null) {
            region = new TableRegion();
            regionId = BusinessUtils.generateID();
        } else {
            mTitleTv.setText("编辑区域");
        }
        nameEdit.setText(region.regionName);

        duplicateNames = getIntent().getStringArrayListExtra("extra.duplicate_names");
    }

    @Override
    protected String getPageId() {
        return "添加桌台区域";
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_edit_save, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean res = true;
        // The duplicate check runs before the emptiness check; the saving dialog is shown even
        // when no presenter was bound, in which case nothing calls onSaveResult.
        if (item.getItemId() == R.id.menu_item_save) {
            String name = nameEdit.getText().toString();
            if (isDuplicateName(name)) {
                ToastUtils.show(this, R.string.tip_duplicate_type_in);
            } else if (TextUtils.isEmpty(name)) {
                ToastUtils.show(mContext, "请输入区域名字");
            } else {
                region.regionName = name;
                if (regionPresenter != null) {
                    regionPresenter.saveTableRegion(region, regionId);
                }
                savingDialog = LoadingDialogs.show(mContext, "保存中...");
            }
        } else {
            res = super.onOptionsItemSelected(item);
        }
        return res;
    }

    @Override
    public void addPresenter(IPresenter presenter) {
        super.addPresenter(presenter);
        // Keeps the region presenter handed in; other presenters are only passed to the
        // superclass.
        if (presenter instanceof ITableRegionPresenter) {
            regionPresenter = (ITableRegionPresenter) presenter;
        }
    }

    @Override
    public void onSaveResult(boolean result) {
        DialogUtils.dismiss(savingDialog);
        if (result) {
            ToastUtils.show(mContext, "保存成功");
            if (startedForResult) {
                // The result reuses the launching intent, so the original extras go back along
                // with the saved name and id.
                Intent intent = getIntent();
                intent.putExtra("extra_key_select_area_name", region.regionName);
                intent.putExtra("extra_key_select_area_id", regionId);
                setResult(RESULT_OK, intent);
            }
            finish();
        } else {
            ToastUtils.show(mContext, "保存失败");
        }
    }

    @Override
    public void onSaveStarted(Boolean success) {

    }
}
