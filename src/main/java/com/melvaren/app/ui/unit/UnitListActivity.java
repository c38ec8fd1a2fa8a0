package com.melvaren.app.ui.unit;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;

import com.melvaren.app.ui.sku.SkuBaseListActivity;
import com.melvaren.lib.modcore.CategoryService;
import com.melvaren.lib.modservice.provider.ManifestNotifier;

import java.util.ArrayList;
import java.util.List;

/**
 * 单位列表页; 由startForResult打开时点一个单位即带回它
 */
public class UnitListActivity extends SkuBaseListActivity implements LoaderManager.LoaderCallbacks<Cursor> {

    private boolean pickMode;

    /**
     * 管理单位(从基础设置打开)
     */
    public static void start(Context context) {
        context.startActivity(new Intent(context, UnitListActivity.class));
    }

    /**
     * 选择单位, 带回 extra_key_select_unit_name 和 extra_key_select_unit_uuid; 当前单位不能删除
     */
    public static void startForResult(Activity activity, int requestCode, String unitName) {
        Intent intent = new Intent(activity, UnitListActivity.class);
        intent.putExtra("extra_key_pick", true);
        intent.putExtra("extra_key_select_name", unitName);
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportLoaderManager().initLoader(1, null, this);
    }

    @Override
    protected void initData() {
        pickMode = getIntent().getBooleanExtra("extra_key_pick", false);
        hasSelectedName = pickMode;
        selectedName = getIntent().getStringExtra("extra_key_select_name");
    }

    @Override
    protected String getListTitle() {
        return "单位";
    }

    @Override
    protected String getPageId() {
        return "UnitListActivity";
    }

    @Override
    protected String deleteItem(SkuItem2 item) {
        if (item.getName().equals(selectedName)) {
            return "\"" + item.getName() + "\"被其他商品使用,无法删除.";
        }
        getContentResolver().delete(Uri.withAppendedPath(ManifestNotifier.UnitUri.getUri(getPackageName()), item.getUuid()), null, null);
        return "";
    }

    @Override
    protected void saveName(String originalName, String newName) {
        ContentValues values = new ContentValues();
        values.put("name", newName);
        if (TextUtils.isEmpty(originalName)) {
            Uri uri = getContentResolver().insert(ManifestNotifier.UnitUri.getUri(getPackageName()), values);
            if (pickMode && uri != null) {
                returnUnit(newName, uri.getLastPathSegment());
            }
        } else if (!originalName.equals(newName)) {
            SkuItem2 item = findItemByName(originalName);
            if (item != null) {
                values.put("uuid", item.getUuid());
                getContentResolver().update(ManifestNotifier.UnitUri.getUri(getPackageName()), values, null, null);
            }
        }
    }

    @Override
    protected boolean onItemMoved(int srcPosition, int dstPosition) {
        List<SkuItem2> moved = new ArrayList<>(items);
        moved.add(dstPosition, moved.remove(srcPosition));
        ContentValues values = new ContentValues();
        for (int i = 0; i < moved.size(); i++) {
            String index = i == 0 ? "" : String.valueOf(i);
            values.put("uuid" + index, moved.get(i).getUuid());
            values.put("sortIndex" + index, (i + 1) * CategoryService.SORT_STEP);
        }
        return getContentResolver().update(ManifestNotifier.UnitUri.getUri(getPackageName()), values, null, null) == moved.size();
    }

    @Override
    protected void onItemClick(SkuItem2 item, int position) {
        if (pickMode) {
            returnUnit(item.getName(), item.getUuid());
        } else {
            super.onItemClick(item, position);
        }
    }

    private void returnUnit(String name, String uuid) {
        Intent intent = getIntent();
        intent.putExtra("extra_key_select_unit_name", name);
        intent.putExtra("extra_key_select_unit_uuid", uuid);
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return new CursorLoader(context, ManifestNotifier.UnitUri.getUri(getPackageName()), null, null, null, null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        List<SkuItem2> units = new ArrayList<>();
        data.moveToPosition(-1);
        while (data.moveToNext()) {
            String name = data.getString(data.getColumnIndexOrThrow("name"));
            units.add(new SkuItem2(name, data.getString(data.getColumnIndexOrThrow("uuid")), false,
                    data.getInt(data.getColumnIndexOrThrow("sortIndex"))));
            if (hasSelectedName && name.equals(selectedName)) {
                selectedIndex = units.size() - 1;
            }
        }
        setItems(units);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }
}
