/*
 * Edits one table type's capacity name and saves it through the type presenter; the type is either
 * an existing one passed in the intent or a new one. onCreate binds the presenter, inflates the
 * layout, then findWidget and initWidget fill the views from the intent. The save menu item runs
 * onSave, and the presenter's answer comes back through onSaveResult. When the screen was opened
 * with startForResult, a successful save returns the type's name and id to the caller.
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
import com.melvaren.app.module.resource.R;
import com.melvaren.app.util.DialogUtils;
import com.melvaren.app.view.table.TypeView;
import com.melvaren.app.presenter.IPresenter;
import com.melvaren.app.presenter.PresenterBinder;
import com.melvaren.app.presenter.table.ITableTypePresenter;
import com.melvaren.app.widget.LoadingDialogs;
import com.melvaren.lib.common.util.ToastUtils;
import com.melvaren.lib.modcore.model.TableType;
import com.melvaren.lib.modcore.utils.BusinessUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 功能描述：桌型编辑（修改、新增）
 */
public class TableTypeEditActivity extends BaseActivity implements TypeView {

    /**
     * Set by startForResult and cleared by start; onSaveResult reads it to decide whether to set a
     * result. Being static, it holds whatever the last launch method called set.
     */
    private static boolean returnResult = false;
    private Dialog progressDialog;
    private TableType tableType;
    /**
     * Names the edited name must not match. The list screen passes all other type names here, or
     * null.
     */
    private List<String> duplicateNames;// 重名列表

    private TextView capacityLabel;
    private EditText nameEdit;

    /**
     * Stays 0 for an existing type; a new type gets an id from BusinessUtils.generateID in
     * initWidget. Passed to saveTableType together with the type.
     */
    private long typeId;

    private ITableTypePresenter typePresenter;
    /**
     * 跳转编辑界面
     * @param activity Activity
     * @param requestCode RequestCode
     * @param type  tableType
     * @param duplicateNames  重名列表
     */
    public static void startForResult(Activity activity, int requestCode, TableType type,
                                      ArrayList<String> duplicateNames) {
        returnResult = true;
        Intent editIntent = new Intent(activity, TableTypeEditActivity.class);
        editIntent.putExtra("extra.tableType", type);
        editIntent.putStringArrayListExtra("extra.duplicate_names", duplicateNames);
        activity.startActivityForResult(editIntent, requestCode);
    }

       /**
     * 跳转编辑界面
     * @param context Context
     * @param type  tableType
     * @param duplicateNames  重名列表
     */
    public static void start(Context context, TableType type, ArrayList<String> duplicateNames) {
        returnResult = false;
        Intent editIntent = new Intent(context, TableTypeEditActivity.class);
        editIntent.putExtra("extra.tableType", type);
        editIntent.putStringArrayListExtra("extra.duplicate_names", duplicateNames);
        context.startActivity(editIntent);
    }

    /**
     * A null list means no name counts as a duplicate.
     */
    private boolean isDuplicateName(String name) {
        return duplicateNames != null && duplicateNames.contains(name);
    }


    @Override
    public void setUpdateSucceeded(Boolean succeeded) {

    }

    @Override
    public void onSaveResult(boolean saved) {
        // 1. 关闭 dialog
        DialogUtils.dismiss(progressDialog);

        // 2.1 提示 保存失败
        if (!saved) {
            ToastUtils.show(mContext, "保存失败");
            return;
        }

        // 2.2 提示 保存成功
        ToastUtils.show(mContext, "保存成功");

        // 3.1 返回结果
        if (returnResult) {
            // The launch intent is reused as the result, carrying deskType and typeID under the
            // keys that TableTypeListActivity.onActivityResult reads.
            Intent intent = getIntent();
            intent.putExtra("extra_key_select_type_name", tableType.deskType);
            intent.putExtra("extra_key_select_type_id", tableType.typeID);
            setResult(Activity.RESULT_OK, intent);
        }

        // 3.2 关闭界面
        finish();
    }

    @Override
    public void addPresenter(IPresenter presenter) {
        super.addPresenter(presenter);
        
        if (presenter instanceof ITableTypePresenter) {
            typePresenter = (ITableTypePresenter) presenter;
        }
    }


    @Override
    protected void findWidget() {
        super.findWidget();

        capacityLabel = (TextView) findViewById(R.id.type_name_tv);
        nameEdit = (EditText) findViewById(R.id.type_name_et);
    }

    @Override
    protected String getPageId() {
        return "添加桌型";
    }

    @Override
    protected void initWidget() {
        super.initWidget();

        mTitleTv.setText("添加桌型");

        capacityLabel.setText("桌型容量");
        nameEdit.setHint("如“2人”，“5-8人”");

        // The type arrives as a Parcelable. When none was passed, a new TableType is created and
        // the title stays as for adding.
        tableType = getIntent().getParcelableExtra("extra.tableType");

        if (tableType == null) {
            tableType = new TableType();
            typeId = BusinessUtils.generateID();
        } else {
            mTitleTv.setText("编辑桌型");
        }

        nameEdit.setText(tableType.deskType);

        duplicateNames = getIntent().getStringArrayListExtra("extra.duplicate_names");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // findWidget must run before initWidget, because initWidget writes to the views it looks
        // up.
        PresenterBinder.bind(this, ITableTypePresenter.class);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_edit_type);

        findWidget();

        initWidget();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_edit_save, menu);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        // Only the save item is handled here; onSave returns true on every path, so the event
        // counts as consumed.
        if (item.getItemId() == R.id.menu_item_save) {
            result = onSave();
        } else {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    /**
     * action 保存
     */
    private boolean onSave() {
        // Checks run in order: a duplicate name first, then an empty one. Only a name passing both
        // is written to tableType and saved. The loading dialog opened after the save call is
        // dismissed in onSaveResult.
        String name = nameEdit.getText().toString();

        if (isDuplicateName(name)) { // 判断重名
            ToastUtils.show(this, R.string.tip_duplicate_type_in);
        } else if (TextUtils.isEmpty(name)) {
            ToastUtils.show(mContext, "请输入桌型容量");
        } else {
            tableType.deskType = name;

            if (typePresenter != null) {
                typePresenter.saveTableType(tableType, typeId);
            }
            // dialog
            progressDialog = LoadingDialogs.show(mContext, "保存中...");
        }

        return true;
    }
}
