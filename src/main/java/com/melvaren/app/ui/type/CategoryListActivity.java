/*
 * Shows the stored categories as a reorderable list and edits them either through a presenter or
 * directly through the category content provider, chosen by the usePresenter flag. A CursorLoader
 * with id 1 reads the provider; onCategoriesLoaded turns the rows into list items and keeps the
 * parsed Category list in the same order, and onItemMoved uses that list to compute new sort
 * indices. When started with launchForResult it runs in pick mode. In that mode, clicking an item,
 * adding one through the provider, or a save reported to onSaveFinished returns the category's
 * name and uuid to the caller and finishes.
 */
package com.melvaren.app.ui.type;

import android.app.Activity;
import android.content.ContentResolver;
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

import com.melvaren.app.util.DialogUtils;
import com.melvaren.app.presenter.smallshop.ISmallShopDataPresenter;
import com.melvaren.app.ui.sku.SkuBaseListActivity;
import com.melvaren.app.ui.sku.SkuBaseListActivity.SkuItem2;
import com.melvaren.app.view.smallshop.SkuListView;
import com.melvaren.app.widget.LoadingDialogs;
import com.melvaren.lib.modcore.CategoryService;
import com.melvaren.lib.modcore.model.Category;
import com.melvaren.lib.modcore.utils.BusinessUtils;
import com.melvaren.lib.modservice.dao.ICategoryDaoImpl;
import com.melvaren.lib.modservice.provider.ManifestNotifier;

import java.util.ArrayList;
import java.util.List;

/**
 * 类型列表页
 */
public class CategoryListActivity extends SkuBaseListActivity implements SkuListView, LoaderManager.LoaderCallbacks {

    /**
     * Set by initData from the launching intent: launchForResult passes the selected name.
     */
    private boolean pickMode = false;

    /**
     * Used for add, update and delete when usePresenter is set; the provider is used otherwise.
     */
    protected ISmallShopDataPresenter dataPresenter;

    /**
     * Parsed from the last load, in display order. onItemMoved and the provider rename path read
     * it, so both depend on a load having finished.
     */
    private List<Category> categories;

    /**
     * The name extra turns on pick mode in initData and is also the one name deleteItem refuses to
     * remove. The result comes back under the category name and uuid extras.
     */
    public static void launchForResult(Activity context, int requestCode, String categoryName) {
        Intent intent = new Intent(context, CategoryListActivity.class);
        intent.putExtra("extra_key_select_name", categoryName);
        context.startActivityForResult(intent, requestCode);
    }

    /**
     * Starts without the name extra, so the screen runs in browse mode.
     */
    public static void launch(Context context) {
        Intent intent = new Intent(context, CategoryListActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected String getListTitle() {
        return "类型";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Loader id 1 is the only id that onCreateLoader and onCategoriesLoaded handle.
        getSupportLoaderManager().initLoader(1, null, this);
    }

    /**
     * Returns an empty string when the delete was issued, or a message when the item carries the
     * protected name. The presenter path shows a loading dialog before asking the presenter.
     */
    @Override
    protected String deleteItem(SkuItem2 item) {
        String msg = "";
        if(isNameUnused(item)) {
            if(usePresenter) {
                loadingDialog = LoadingDialogs.show(context, "正在删除");
                dataPresenter.deleteCategory(item.getUuid());
            } else {
                Uri uri = ManifestNotifier.CategoryUris.getItemBaseUri(getPackageName());
                // The row is addressed by appending the uuid to the item URI, with no selection.
                Uri deleteUri = Uri.withAppendedPath(uri, item.getUuid());
                getContentResolver().delete(deleteUri, null, null);
            }
        } else {
            msg = "\"" + item.getName() + "\"被其他商品使用,无法删除.";
        }
        return msg;
    }

    /**
     * Called when a presenter save ends; outside pick mode it only dismisses the dialog.
     */
    @Override
    public void onSaveFinished(String categoryName) {
        DialogUtils.dismiss(loadingDialog);
        // 选择模式下，带回新保存的类型
        if (pickMode) {
            final ContentResolver resolver = getContentResolver();
            final Intent data = getIntent();
            data.putExtra("extra_key_select_category_name", categoryName);
            // 按名字查找该类型的uuid
            Cursor cursor = resolver.query(ManifestNotifier.CategoryUris.getContentUri(getPackageName()), null, null, null, null);
            // The uuid is found by scanning every category row for the first whose name equals the
            // saved name. Duplicate names therefore return the first match, and no match leaves
            // the uuid extra unset. The result is set and the screen finished only when the query
            // returns a cursor.
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    String name = cursor.getString(cursor.getColumnIndex("name"));
                    if (categoryName.equals(name)) {
                        String uuid = cursor.getString(cursor.getColumnIndex("uuid"));
                        data.putExtra("extra_key_select_category_uuid", uuid);
                        break;
                    }
                }
                if (!cursor.isClosed()) {
                    cursor.close();
                }
                setResult(RESULT_OK, data);
                finish();
            }
        }
    }

    public void onCategoriesLoaded(Loader<Cursor> loader, Cursor data) {
        switch (loader.getId()) {
            case 1: {
                // Rows are parsed once and kept, so categories and the displayed items share the
                // same order and positions.
                categories = ICategoryDaoImpl.parseCategories(data);
                List<SkuItem2> items = new ArrayList<>();
                for (Category category : categories) {
                    items.add(new SkuItem2(category.getName(), category.getUuid(), false, category.getSortIndex()));
                    // The row whose name equals the passed name becomes selectedIndex; since the
                    // loop does not stop, the last of several equal names wins.
                    if (hasSelectedName && category.getName().equals(selectedName)) {
                        selectedIndex = items.size() - 1;
                    }
                }
                setItems(items);
                break;
            }
        }
    }

    @Override
    protected void onItemClick(SkuItem2 item, int position) {
        // The launching intent is reused as the result, so it still carries the select-name extra
        // alongside the chosen name and uuid.
        if (pickMode) {
            final Intent intent = getIntent();
            intent.putExtra("extra_key_select_category_name", items.get(position).getName());
            intent.putExtra("extra_key_select_category_uuid", items.get(position).getUuid());
            setResult(RESULT_OK, intent);
            finish();
        } else {
            super.onItemClick(item, position);
        }
    }

    /**
     * An empty originalName means a new category. An unchanged name does nothing, and a rename
     * looks up the item by its old name and does nothing if no item has it.
     */
    @Override
    protected void saveName(String originalName, String newName) {
        if(usePresenter) {
            if (TextUtils.isEmpty(originalName)) {
                Category category = new Category();
                category.name = newName;
                // The presenter path creates the uuid here, while the provider insert below sends
                // only the name.
                category.uuid = BusinessUtils.generateUUID();
                loadingDialog = LoadingDialogs.show(context, "正在保存");
                dataPresenter.addCategory(category);
            } else if (!originalName.equals(newName)) {
                SkuItem2 item = findItemByName(originalName);
                if (item != null) {
                    Category category = new Category();
                    category.name = newName;
                    category.uuid = item.getUuid();
                    loadingDialog = LoadingDialogs.show(context, "正在保存");
                    dataPresenter.updateCategory(category);
                }
            }
        } else {
            ContentValues values = new ContentValues();
            values.put("name", newName);
            ContentResolver resolver = getContentResolver();
            if (TextUtils.isEmpty(originalName)) {
                resolver.insert(ManifestNotifier.CategoryUris.getContentUri(getPackageName()), values);
                // In pick mode the new category is returned at once: its uuid is looked up by name
                // after the insert, taking the first row with that name.
                if (pickMode) {
                    // 选择模式下，带回新建的类型
                    Intent intent = getIntent();
                    intent.putExtra("extra_key_select_category_name", newName);
                    // 按名字查找新类型的uuid
                    Cursor cursor = resolver.query(ManifestNotifier.CategoryUris.getContentUri(getPackageName()), null, null, null, null);
                    if (cursor != null) {
                        while (cursor.moveToNext()) {
                            String name = cursor.getString(cursor.getColumnIndex("name"));
                            if (newName.equals(name)) {
                                String uuid = cursor.getString(cursor.getColumnIndex("uuid"));
                                intent.putExtra("extra_key_select_category_uuid", uuid);
                                break;
                            }
                        }
                        if (!cursor.isClosed()) {
                            cursor.close();
                        }
                        setResult(RESULT_OK, intent);
                        finish();
                        return;
                    }
                }
            } else if (!originalName.equals(newName)) {
                SkuItem2 item = findItemByName(originalName);
                if (item != null) {
                    // The row is identified by the uuid in values, with no selection. memo and
                    // property are written back as stored, so they are kept.
                    values.put("uuid", item.getUuid());
                    // Copies memo and property from the cached Category with the same uuid;
                    // without a match those keys are not put.
                    for (Category category : categories) {
                        if (category.getUuid().equals(item.getUuid())) {
                            values.put("property", category.getProperty());
                            values.put("memo", category.getMemo());
                        }
                    }
                    resolver.update(ManifestNotifier.CategoryUris.getContentUri(getPackageName()), values, null, null);
                }
            }
        }
    }

    /**
     * srcPosition and dstPosition are indices into categories, which matches the displayed order
     * after a load.
     */
    @Override
    protected boolean onItemMoved(int srcPosition, int dstPosition) {
        Category srcCategory = categories.get(srcPosition);
        categories.remove(srcPosition);
        categories.add(dstPosition, srcCategory);

        List<Category> categoryList = new ArrayList<Category>();
        // Same scheme as the table list: the moved category gets the midpoint of its neighbours'
        // sortIndex, using 0 before the first and the previous value at the end. Example:
        // neighbours 10 and 30 give 20, and only one row changes.
        int prevSort = dstPosition==0?0:categories.get(dstPosition-1).getSortIndex();
        int nextSort = dstPosition==categories.size()-1?prevSort:categories.get(dstPosition+1).getSortIndex();
        int replaceSort = (prevSort + nextSort)/2;
        // When the midpoint equals a neighbour, as with neighbours 10 and 11 or at the last slot,
        // the moved category and all after it are renumbered upward from the previous value in
        // SORT_STEP increments.
        if (replaceSort==prevSort || replaceSort==nextSort) {
            for (int i = dstPosition; i < categories.size(); i++) {
                prevSort += CategoryService.SORT_STEP;
                Category category = categories.get(i);
                category.setSortIndex(prevSort);
                categoryList.add(category);
            }
        }else{
            Category category = categories.get(dstPosition);
            category.setSortIndex(replaceSort);
            categoryList.add(category);
        }

        ContentResolver resolver = getContentResolver();
        ContentValues values = new ContentValues();
        for (int i = 0; i < categoryList.size(); i++) {
            // All changed categories go into one ContentValues and are told apart by a numeric
            // suffix. The first uses plain keys and the second uses name1, uuid1 and so on, so
            // three changes produce name, name1 and name2.
            String index = i==0?"":String.valueOf(i);
            Category category = categoryList.get(i);
            values.put("name" + index, category.getName());
            values.put("uuid" + index, category.getUuid());
            values.put("memo" + index, category.getMemo());
            values.put("property" + index, category.getProperty());
            values.put("sortIndex" + index, category.getSortIndex());
        }
        // Reports success only when the provider says it updated exactly as many rows as were
        // packed.
        int count = resolver.update(ManifestNotifier.CategoryUris.getContentUri(getPackageName()), values, null, null);
        return count == categoryList.size();
    }

    /**
     * Returns false if any given item has the name passed in when the screen was opened, which is
     * treated as in use; no stored data is checked.
     */
    public boolean isNameUnused(SkuItem2... itemArray) {
        for (SkuItem2 item : itemArray) {
            if (item.getName().equals(selectedName)) {
                // 当前商品正在使用该类型
                return false;
            }
        }
        return true;
    }

    @Override
    protected void initData() {
        // Pick mode depends on whether the extra is present, not on its value, so a null name
        // passed to launchForResult still turns it on.
        pickMode = getIntent().hasExtra("extra_key_select_name");
        hasSelectedName = pickMode;
        selectedName = getIntent().getStringExtra("extra_key_select_name");
    }

    @Override
    protected void initTitle() {
        mTitleTv.setText("类型");
    }

    @Override
    protected String getPageId() {
        return "CategoryListActivity";
    }

    /**
     * Queries every column of every category row; no selection or sort order is given here.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        switch (id) {
            case 1:
                final Uri uri = ManifestNotifier.CategoryUris.getContentUri(getPackageName());
                return new CursorLoader(context, uri, null, null, null, null);
            default:
                return null;
        }
    }

    /**
     * The loader id is checked in onCategoriesLoaded, which handles only id 1.
     */
    @Override
    public void onLoadFinished(Loader loader, Object data) {
        onCategoriesLoaded(loader, (Cursor) data);
    }

    /**
     * Nothing is released on reset; items and categories keep the last loaded data.
     */
    @Override
    public void onLoaderReset(Loader loader) {

    }
}
