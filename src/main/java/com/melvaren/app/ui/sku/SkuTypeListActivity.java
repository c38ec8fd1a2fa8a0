/*
 * Lists the stored SKU types from a content provider and lets the user open, add, rename, delete
 * and reorder them. A CursorLoader (id 1) delivers rows to loadSkuTypes, which rebuilds both the
 * SKUType list and the displayed items in cursor order. Opening an item or adding one starts
 * SkuEditActivity; renames and inserts go straight to the ContentResolver in saveName. Deletes go
 * through the ContentResolver and, when usePresenter is set, also through ISmallShopDataPresenter.
 * Drag moves rewrite sort indexes in onItemMoved, which relies on skuTypes matching the on-screen
 * order.
 */
package com.melvaren.app.ui.sku;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;

import com.baoyz.swipemenulistview.SwipeMenu;
import com.baoyz.swipemenulistview.SwipeMenuCreator;
import com.baoyz.swipemenulistview.SwipeMenuItem;
import com.melvaren.app.utils.DensityUtils;
import com.melvaren.app.view.smallshop.SkuListView;
import com.melvaren.app.presenter.smallshop.ISmallShopDataPresenter;
import com.melvaren.app.res.base.R;
import com.melvaren.app.widget.LoadingDialogs;
import com.melvaren.lib.modcore.SKUService;
import com.melvaren.lib.modcore.model.SKUType;
import com.melvaren.lib.modservice.provider.ManifestNotifier;

import java.util.ArrayList;
import java.util.List;

/**
 * 描述：商品规格类型列表页面
 */
public class SkuTypeListActivity extends SkuBaseListActivity
        implements LoaderManager.LoaderCallbacks, SkuListView {
    /**
     * Parallel to the displayed items, same order; null until the first load finishes.
     */
    private List<SKUType> skuTypes;
    protected ISmallShopDataPresenter smallShopDataPresenter;

    /**
     * 启动本页面
     */
    public static void start(Context context) {
        Intent intent = new Intent(context, SkuTypeListActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected String getListTitle() {
        return "规格";
    }

    @Override
    protected String getPageId() {
        return "SkuTypeListActivity";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Id 1 must match the cases in onCreateLoader and loadSkuTypes; any other id yields no
        // loader and no items.
        getSupportLoaderManager().initLoader(1, null, this);
    }

    @Override
    protected String deleteItem(SkuItem2 skuItem) {
        String error = "";
        // Returns an empty string unless the provider answers -1003. The presenter delete and its
        // loading dialog run only when usePresenter is set.
        int result = getContentResolver().delete(Uri.withAppendedPath(ManifestNotifier.SkuTypeTable.getItemBaseUri(getPackageName()), skuItem.getUuid()), null, null);
        // -1003: the sku type is still used by other goods
        if (result == SKUService.IN_USE) {
            error = "\"" + skuItem.getName() + "\"被其他商品使用,无法删除";
        } else {
            if (usePresenter) {
                loadingDialog = LoadingDialogs.show(context, "正在删除");
                smallShopDataPresenter.deleteSku(skuItem.uuid);
            }
        }
        return error;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        switch (id) {
            case 1:
                // No projection, selection or sort order, so rows arrive in the provider's default
                // order, which becomes the list order.
                return new CursorLoader(context, ManifestNotifier.SkuTypeTable.getContentUri(getPackageName()), null, null, null, null);
        }
        return null;
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        loadSkuTypes(loader, (Cursor) data);
    }

    public void loadSkuTypes(Loader<Cursor> loader, Cursor data) {
        String name, uuid;
        List<SkuItem2> items;
        switch (loader.getId()) {
            case 1:
                // skuTypes is rebuilt in the same order as the items passed to setItems, so the
                // positions given to onItemMoved index both lists alike.
                if (skuTypes != null) {
                    skuTypes.clear();
                } else {
                    skuTypes = new ArrayList<>();
                }
                items = new ArrayList<>();
                // Column indexes are looked up once per cursor; the loop then reads each row by
                // them.
                int uuidIdx = data.getColumnIndex("skuTypeUUID");
                int nameIdx = data.getColumnIndex("skuTypeName");
                int sortIndexIdx = data.getColumnIndex("skuSortIndex");
                while (data.moveToNext()) {
                    name = data.getString(nameIdx);
                    uuid = data.getString(uuidIdx);
                    int sortIndex = data.getInt(sortIndexIdx);
                    SKUType skuType = new SKUType();
                    skuType.setSkuTypeUUID(uuid);
                    skuType.setSkuTypeName(name);
                    skuType.setSkuSortIndex(sortIndex);
                    skuTypes.add(skuType);
                    items.add(new SkuItem2(name, uuid, false, sortIndex));
                }
                setItems(items);
                break;
        }
    }

    @Override
    protected void onItemClick(SkuItem2 skuItem, int position) {
        // Only name and UUID are passed; the non-empty UUID makes the editor update this type
        // rather than add one, and the name gives the "编辑" title.
        SKUType skuType = new SKUType(skuItem.getName());
        skuType.setSkuTypeUUID(skuItem.getUuid());
        SkuEditActivity.start(SkuTypeListActivity.this, skuType);
    }

    @Override
    public void onLoaderReset(Loader loader) {

    }

    @Override
    public void onError(String error) {
        // 只报本页删除的失败, 规格编辑页自己报它的保存失败
        if (loadingDialog != null && loadingDialog.isShowing()) {
            super.onError(error);
        }
    }

    @Override
    protected void saveName(String oldName, String newName) {
        ContentValues values = new ContentValues();
        values.put("skuTypeName", newName);
        ContentResolver cResolver = getContentResolver();
        // An empty old name means a new row holding only the name.
        if (TextUtils.isEmpty(oldName)) {
            // 添加规格项
            cResolver.insert(ManifestNotifier.SkuTypeTable.getContentUri(getPackageName()), values);
        } else {
            // 修改规格项
            if (!oldName.equals(newName)) {
                SkuItem2 oldItem = findItemByName(oldName);
                if (oldItem != null) {
                    // No where clause is given; the row to change is identified by the UUID
                    // carried in the values.
                    values.put("skuTypeUUID", oldItem.getUuid());
                    values.put("skuTypeName", newName);
                    cResolver.update(ManifestNotifier.SkuTypeTable.getContentUri(getPackageName()), values
                            , null, null);
                }
            }
        }
    }

    /**
     * Moves an item and writes new sort indexes. The moved item normally takes the midpoint of its
     * new neighbours, e.g. 1024 and 2048 give 1536, and only that row is written. When no integer
     * fits between them (1024 and 1025 give 1024), it and every later item are renumbered in steps
     * of SORT_STEP: 2048, 3072, and so on.
     */
    @Override
    protected boolean onItemMoved(int from, int to) {
        // The list is reordered first so the neighbour lookups below read the new positions.
        SKUType skuType = skuTypes.get(from);
        skuTypes.remove(from);
        skuTypes.add(to, skuType);
        List<SKUType> updateList = new ArrayList<>();
        int fromSortIndex; //fromSortIndex to position sort index
        // Moving to the top uses 0 as the lower bound: with the next item at 1024 the moved item
        // gets 512.
        if (to == 0) {//移到首项
            fromSortIndex = 0;
        } else {
            fromSortIndex = skuTypes.get(to - 1).getSkuSortIndex();
        }
        int toSortIndex; //position to next sort index
        // At the end the bound equals the predecessor, so the midpoint always equals it and the
        // renumber branch runs: with the predecessor at 2048 the moved item becomes 2048 +
        // SORT_STEP.
        if (to == skuTypes.size() - 1) {//移到尾项
            toSortIndex = fromSortIndex;
        } else {
            toSortIndex = skuTypes.get(to + 1).getSkuSortIndex();
        }
        int tempSortIndex = (fromSortIndex + toSortIndex) / 2;
        if (tempSortIndex == fromSortIndex || tempSortIndex == toSortIndex) {
            // Renumbering starts from the predecessor's index (0 at the top) and adds SORT_STEP
            // per item from the moved position to the end.
            for (int i = to; i < skuTypes.size(); i++) {
                fromSortIndex += SKUService.SORT_STEP;
                SKUType type = skuTypes.get(i);
                type.setSkuSortIndex(fromSortIndex);
                updateList.add(type);
            }
        } else {
            SKUType type = skuTypes.get(to);
            type.setSkuSortIndex(tempSortIndex);
            updateList.add(type);
        }
        ContentResolver cResolver = getContentResolver();
        ContentValues values = new ContentValues();
        String suffix;
        SKUType type;
        // All rows go in one ContentValues: the first row's keys have no suffix and row i's keys
        // end in i, e.g. skuTypeUUID, skuTypeUUID1, skuTypeUUID2.
        for (int i = 0; i < updateList.size(); i++) {
            if (i == 0) {
                suffix = "";
            } else {
                suffix = String.valueOf(i);
            }
            type = updateList.get(i);
            values.put("skuTypeUUID" + suffix, type.getSkuTypeUUID());
            values.put("skuTypeName" + suffix, type.getSkuTypeName());
            values.put("skuSortIndex" + suffix, type.getSkuSortIndex());
        }
        int result = cResolver.update(ManifestNotifier.SkuTypeTable.getContentUri(getPackageName()), values, null, null);
        // True only when the provider reports exactly as many changed rows as were sent.
        return result == updateList.size();
    }

    @Override
    protected void onAddClick() {
        // No SKU type is passed, so the editor opens a blank type in add mode.
        SkuEditActivity.start(context);
    }

    @Override
    protected void initTitle() {
        mTitleTv.setText(R.string.sku);
        emptyTv.setText("暂无规格");
    }

    @Override
    protected void initSwipeMenu() {
        // One swipe action, id 0, labelled delete, 70dp wide.
        swipeMenuCreator = new SwipeMenuCreator() {

            @Override
            public void create(SwipeMenu menu) {
                int dp70 = DensityUtils.dp2px(context, 70.0F);
                int sp6 = DensityUtils.spToPx(context, 6.0F);
                SwipeMenuItem delete = new SwipeMenuItem(context);
                delete.setId(0);
                delete.setBackground(R.color.primary);
                delete.setWidth(dp70);
                delete.setTitle("删除");
                delete.setTitleColor(Color.WHITE);
                delete.setTitleSize(sp6);
                menu.addMenuItem(delete);
            }
        };
    }
}
