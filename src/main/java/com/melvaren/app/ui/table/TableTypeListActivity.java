/*
 * Lists table types and lets the user reorder, delete, add or edit them. In select mode it returns
 * the chosen type's name and id to the caller. onCreate binds the type and query presenters, and
 * initWidget queries all table types and dining tables. These come back through onTableTypesLoaded
 * and onTablesLoaded into tableTypes and diningTables. tableTypes and the base class's items share
 * one order, so one list position indexes both. A type cannot be deleted while a dining table uses
 * it or when it is the name given at launch. New types saved in TableTypeEditActivity are
 * forwarded back when in select mode.
 */
package com.melvaren.app.ui.table;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.melvaren.app.view.table.TableQueryView;
import com.melvaren.app.view.table.TypeView;
import com.melvaren.app.presenter.IPresenter;
import com.melvaren.app.presenter.PresenterBinder;
import com.melvaren.app.presenter.table.ITableQueryPresenter;
import com.melvaren.app.presenter.table.ITableTypePresenter;
import com.melvaren.app.ui.sku.SkuBaseListActivity;
import com.melvaren.app.ui.sku.SkuBaseListActivity.SkuItem2;
import com.melvaren.lib.modcore.CategoryService;
import com.melvaren.lib.modcore.model.DiningTable;
import com.melvaren.lib.modcore.model.TableRegion;
import com.melvaren.lib.modcore.model.TableType;

import java.util.ArrayList;
import java.util.List;

public class TableTypeListActivity extends SkuBaseListActivity implements TableQueryView,TypeView {

   /**
    * Static, so one value is shared by every instance. It decides selection behaviour in
    * initData, onItemClick and onAddClick.
    */
   private static boolean selectMode = false;

    /**
     * Filled by onTablesLoaded and scanned by isTypeDeletable.
     */
    private List<DiningTable> diningTables;

    /**
     * Opens the list for a result. The extra's presence makes initData switch select mode on, and
     * its value becomes the preselected name.
     */
    public static void start(Activity activity, int requestCode, String typeName) {
        Intent typeIntent = new Intent(activity, TableTypeListActivity.class);
        typeIntent.putExtra("extra_key_select_name", typeName);
        activity.startActivityForResult(typeIntent, requestCode);
    }

    /**
     * 获取和参数不同名的Type名称列表
     * @param exceptName 排除的名称
     * @return 名称列表
     */
    private List<String> getTypeNamesExcept(String exceptName) {
        // Null until onTableTypesLoaded has run. A null exceptName keeps every name; types A, B, C
        // with exceptName B give [A, C].
        if (tableTypes == null) return null;

        List<String> names = new ArrayList<>();
        for (TableType type : tableTypes) {
            String name = type.deskType;
            if (!name.equals(exceptName)) names.add(name);
        }

        return names;
    }

    @Override
    protected String getListTitle() {
        return "桌型";
    }

    @Override
    protected String deleteItem(SkuItem2 skuItem) {
        // An empty string means the delete went to the presenter; otherwise the message names the
        // type that is in use.
        String msg = "";
        if (isTypeDeletable(skuItem)) {
            typePresenter.deleteTableType(skuItem.getUuid());
        }else msg = "\"" + skuItem.getName() + "\"被其他桌台使用,无法删除.";
        return msg;
    }

    @Override
    protected void onItemClick(SkuItem2 item, int position) {
        // In select mode the clicked type's name and id go into the launch intent, which is
        // returned as the result. The uuid came from String.valueOf(typeID), so parsing it
        // restores the id. Otherwise TableTypeEditActivity opens the type at the same position,
        // told that every other type name is taken.
        if (selectMode) {
            Intent intent = getIntent();
            intent.putExtra("extra_key_select_type_name", items.get(position).getName());
            intent.putExtra("extra_key_select_type_id", Long.parseLong(items.get(position).getUuid()));
            setResult(RESULT_OK, intent);
            finish();
        } else {
            TableTypeEditActivity.start(context, tableTypes.get(position), (ArrayList<String>) getTypeNamesExcept(item.getName()));
        }
    }


    /**
     * Set by the presenter via setUpdateSucceeded and returned from onItemMoved.
     */
    boolean updateSucceeded;

    @Override
    public void setUpdateSucceeded(Boolean succeeded) {
        updateSucceeded = succeeded;
    }

    @Override
    protected void saveName(String name, String value) {

    }

    @Override
    public void onTablesLoaded(List<DiningTable> diningTables) {
        this.diningTables = diningTables;
    }

    @Override
    public void onSaveResult(boolean saved) {

    }

    @Override
    protected boolean onItemMoved(int fromPosition, int toPosition) {
        // update item
        TableType type = tableTypes.get(fromPosition);
        tableTypes.remove(fromPosition);
        tableTypes.add(toPosition, type);

        // update sortIndex
        List<TableType> updateTypes = new ArrayList<>();
        int bottomSort = 0;
        if (toPosition != 0) {
            bottomSort = tableTypes.get(toPosition - 1).sortIndex;
        }
        int topSort = bottomSort;
        if (toPosition != tableTypes.size() - 1) {
            topSort = tableTypes.get(toPosition + 1).sortIndex;
        }
        int middleSort = (bottomSort + topSort) / 2;
        if (middleSort == bottomSort || middleSort == topSort) {
            for (int i = toPosition; i < tableTypes.size(); i++) {
                bottomSort += CategoryService.SORT_STEP;
                TableType tableType = tableTypes.get(i);
                tableType.sortIndex = bottomSort;
                updateTypes.add(tableType);
            }
        } else {
            type = tableTypes.get(toPosition);
            type.sortIndex = middleSort;
            updateTypes.add(type);
        }
        // Sends only the types whose sortIndex changed.
        typePresenter.updateTableTypeSort(updateTypes);
        
        return updateSucceeded;
    }

    /**
     * 判断桌型是否可以删除.
     *
     * @param items 待检测桌型.
     * @return 是否可以删除
     */
    public boolean isTypeDeletable(SkuItem2... items) {
        // An empty items array gives true. Each item fails on a name equal to selectedName, or
        // when a dining table's typeID as text equals the item's uuid. The first failure ends both
        // loops.
        boolean typeDeletable = true;

        for (SkuItem2 item : items) {
            String typeId = item.getUuid();
            String typeName = item.getName();

            if (typeName.equals(selectedName)) {
                typeDeletable = false;
                break;
            }

            // 判断桌型是否被桌台使用.
            for (DiningTable diningTable : diningTables) {
                // typeID is turned into text to compare with the uuid, which was built the same
                // way in onTableTypesLoaded.
                String tableTypeId = String.valueOf(diningTable.typeID);
                if (!TextUtils.isEmpty(typeId) && !TextUtils.isEmpty(tableTypeId) && typeId.equals(tableTypeId)) {
                    typeDeletable = false;
                    break;
                }
            }

            if (!typeDeletable) break;
        }


        return typeDeletable;
    }

    @Override
    public void addPresenter(IPresenter presenter) {
        super.addPresenter(presenter);

        // Each presenter is kept by the interface it implements; any other presenter only reaches
        // the base class.
        if (presenter instanceof ITableTypePresenter) {
            typePresenter = (ITableTypePresenter) presenter;
        } else if (presenter instanceof ITableQueryPresenter) {
            queryPresenter = (ITableQueryPresenter) presenter;
        }
    }

    @Override
    protected void onAddClick() {
        // Select mode opens the editor for a result with request code 0, so a newly saved type can
        // be forwarded in onActivityResult. Otherwise the editor is just started. All loaded type
        // names count as duplicates.
        if (selectMode) {
            TableTypeEditActivity.startForResult(this, 0, null, (ArrayList<String>) getTypeNamesExcept(null));
        } else {
            TableTypeEditActivity.start(context, null, (ArrayList<String>) getTypeNamesExcept(null));
        }
    }

    @Override
    protected void initData() {
        // Presence of the extra decides select mode, even when the name is null.
        selectMode = getIntent().hasExtra("extra_key_select_name");
        hasSelectedName = selectMode;
        selectedName = getIntent().getStringExtra("extra_key_select_name");
    }

    private ITableTypePresenter typePresenter;
    private ITableQueryPresenter queryPresenter;
    /**
     * Kept as received from the presenter; onItemClick and onItemMoved use its positions directly.
     */
    List<TableType> tableTypes;
    @Override
    public void onTableTypesLoaded(List<TableType> types) {
        tableTypes = types;
        List<SkuItem2> skuItems = new ArrayList<>();
        for (TableType type : types) {
            skuItems.add(new SkuItem2(type.deskType, String.valueOf(type.typeID),false, type.sortIndex));

            // selectedIndex is an index into skuItems, which follows the same order as
            // tableTypes.
            if (hasSelectedName && type.deskType.equals(selectedName)) {
                // With several types of the selected name, the last match's index is kept.
                selectedIndex = skuItems.size() - 1;
            }
        }
        setItems(skuItems);
    }

    @Override
    protected void initTitle() {
        mTitleTv.setText("桌型");
        emptyTv.setText("暂无桌型");
    }

    @Override
    public void onRegionsLoaded(List<TableRegion> regions) {

    }


    @Override
    protected String getPageId() {
        return "TableTypeListActivity";
    }

    @Override
    protected void initWidget() {
        super.initWidget();

        // Queries run only when queryPresenter was set in addPresenter.
        if (queryPresenter != null) {
            queryPresenter.queryAllTableTypes();
            queryPresenter.queryAllDiningTables();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 0 comes from onAddClick in select mode. On RESULT_OK, the type name and id
        // set by TableTypeEditActivity.onSaveResult are copied into this activity's launch intent
        // and returned to its caller. The id defaults to 0 if absent.
        switch (requestCode) {
            case 0:
                if (resultCode == Activity.RESULT_OK && data != null) {
                    Intent intent = getIntent();
                    String typeName = data.getStringExtra("extra_key_select_type_name");
                    long typeId = data.getLongExtra("extra_key_select_type_id", 0);
                    intent.putExtra("extra_key_select_type_name", typeName);
                    intent.putExtra("extra_key_select_type_id", typeId);
                    setResult(Activity.RESULT_OK, intent);
                    finish();
                }
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        PresenterBinder.bind(this, ITableTypePresenter.class, ITableQueryPresenter.class);
        super.onCreate(savedInstanceState);
    }
}
