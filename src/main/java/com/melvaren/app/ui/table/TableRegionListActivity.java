/*
 * Lists dining-table regions and lets the user reorder, delete, add or edit them. In select mode
 * it returns a chosen region to the launching activity instead. onCreate binds the region and
 * query presenters, and initWidget asks the query presenter for all regions and dining tables. The
 * answers arrive through onRegionsLoaded and onTablesLoaded, which fill the regions and
 * diningTables fields. regions and the base class's items list share one order, so one list
 * position indexes both. A region cannot be deleted while a dining table refers to it, or when it
 * is the name passed in at launch.
 */
package com.melvaren.app.ui.table;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.melvaren.app.view.table.RegionView;
import com.melvaren.app.view.table.TableQueryView;
import com.melvaren.app.presenter.IPresenter;
import com.melvaren.app.presenter.PresenterBinder;
import com.melvaren.app.presenter.table.ITableQueryPresenter;
import com.melvaren.app.presenter.table.ITableRegionPresenter;
import com.melvaren.app.ui.sku.SkuBaseListActivity;
import com.melvaren.app.ui.sku.SkuBaseListActivity.SkuItem2;
import com.melvaren.lib.modcore.CategoryService;
import com.melvaren.lib.modcore.model.DiningTable;
import com.melvaren.lib.modcore.model.TableRegion;
import com.melvaren.lib.modcore.model.TableType;

import java.util.ArrayList;
import java.util.List;

/**
 * 功能描述：区域列表
 */
public class  TableRegionListActivity extends SkuBaseListActivity implements TableQueryView,RegionView {
 /**
  * start() sets it to true, and initData sets it from the launching intent. It is static, so one
  * value is shared by every instance and read by initData, onItemClick and onAddClick.
  */
 private static boolean selectMode = false;
    /**
     * Filled by onTablesLoaded; isRegionDeletable walks it to find tables that still use a region.
     */
    private List<DiningTable> diningTables;
    /**
     * Opens this list for a result. The name goes into extra_key_select_name; initData reads that
     * extra back, and its presence switches select mode on there as well.
     */
    public static void start(Activity activity, int requestCode, String regionName) {
        selectMode = true;
        Intent regionIntent = new Intent(activity, TableRegionListActivity.class);
        regionIntent.putExtra("extra_key_select_name", regionName);
        activity.startActivityForResult(regionIntent, requestCode);
    }

    /**
     * Set in addPresenter by interface type. regionPresenter handles deletes and sort updates, and
     * queryPresenter handles loading.
     */
    private ITableRegionPresenter regionPresenter;
    private ITableQueryPresenter queryPresenter;

    /**
     * Collects every loaded region name except exceptName, giving the edit screen the names a new
     * or renamed region must not take. Returns null before onRegionsLoaded has run. With
     * exceptName null, name.equals(null) is false, so every name is kept; regions A, B, C with
     * exceptName B give [A, C].
     */
    private List<String> getRegionNamesExcept(String exceptName) {
        if (regions == null) return null;

        List<String> names = new ArrayList<>();
        for (TableRegion region : regions) {
            String name = region.regionName;
            if (!name.equals(exceptName)) names.add(name);
        }

        return names;
    }

    @Override
    protected String getListTitle() {
        return "区域";
    }

    @Override
    protected String deleteItem(SkuItem2 skuItem2) {

        String msg = "";
        if (isRegionDeletable(skuItem2)) {
            regionPresenter.deleteTableRegion(skuItem2.getUuid());
        }else msg = "\"" + skuItem2.getName() + "\"被其他桌台使用,无法删除.";

        return msg;
    }



    @Override
    protected void onItemClick(SkuItem2 item, int position) {
        if (selectMode) {
            Intent intent = getIntent();
            intent.putExtra("extra_key_select_area_name", items.get(position).getName());
            intent.putExtra("extra_key_select_area_id", Long.parseLong(items.get(position).getUuid()));
            setResult(RESULT_OK, intent);
            finish();
        } else {
            TableRegionEditActivity.start(context, regions.get(position), (ArrayList<String>) getRegionNamesExcept(item.getName()));
        }
    }



    /**
     * Written by the presenter through setUpdateSucceeded and returned by onItemMoved as the
     * outcome of the sort update.
     */
    boolean updateSucceeded ;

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


    /**
     * Moves the region to toPosition, then gives it a sortIndex between its new neighbours. With
     * neighbours at 100 and 300 the midpoint 200 is free, so only the moved region changes. With
     * neighbours at 100 and 101 the midpoint 100 equals the lower one, so each region from
     * toPosition to the end is renumbered 100 + SORT_STEP, 100 + 2·SORT_STEP and so on. At index 0
     * the lower bound is 0. At the last index both bounds are equal, so that region becomes
     * lowerBound + SORT_STEP.
     */
    @Override
    protected boolean onItemMoved(int fromPosition, int toPosition) {
        // update item
        TableRegion region = regions.get(fromPosition);
        regions.remove(fromPosition);
        regions.add(toPosition, region);

        // update sortIndex
        List<TableRegion> updateRegions = new ArrayList<>();
        int bottomSort = 0;
        if (toPosition != 0) {
            bottomSort = regions.get(toPosition - 1).sortIndex;
        }
        int topSort = bottomSort;
        if (toPosition != regions.size() - 1) {
            topSort = regions.get(toPosition + 1).sortIndex;
        }
        int middleSort = (bottomSort + topSort) / 2;
        if (middleSort == bottomSort || middleSort == topSort) {
            for (int i = toPosition; i < regions.size(); i++) {
                bottomSort += CategoryService.SORT_STEP;
                TableRegion tableRegion = regions.get(i);
                tableRegion.sortIndex = bottomSort;
                updateRegions.add(tableRegion);
            }
        } else {
            region = regions.get(toPosition);
            region.sortIndex = middleSort;
            updateRegions.add(region);
        }
        // Only the regions whose sortIndex changed are sent.
        regionPresenter.updateTableRegionSort(updateRegions);


        return updateSucceeded;
    }

    /**
     * 判断区域是否可以删除.
     *
     * @param items 待删除的区域.
     * @return 是否可以删除.
     */
    public boolean isRegionDeletable(SkuItem2... items) {
        // An empty items array yields true. Each item fails when its name equals selectedName, the
        // name given at launch, or when a dining table's regionID as text equals the item's uuid.
        // The first failure ends both loops.
        boolean regionDeletable = true;

        for (SkuItem2 item : items) {
            String regionId = item.getUuid();
            String regionName = item.getName();

            if (regionName.equals(selectedName)) {
                regionDeletable = false;
                break;
            }

            // 判断区域是否被桌台使用.
            for (DiningTable diningTable : diningTables) {
                // regionID is compared as text because the item's uuid was built with
                // String.valueOf(regionID) in onRegionsLoaded.
                String tableRegionId = String.valueOf(diningTable.regionID);
                if (!TextUtils.isEmpty(regionId) && !TextUtils.isEmpty(tableRegionId) && regionId.equals(tableRegionId)) {
                    regionDeletable = false;
                    break;
                }
            }

            if (!regionDeletable) break;
        }


        return regionDeletable;
    }

    @Override
    public void addPresenter(IPresenter presenter) {
        super.addPresenter(presenter);

        // Keeps each presenter by the interface it implements; a presenter implementing neither
        // only reaches the base class.
        if (presenter instanceof ITableRegionPresenter) {
            regionPresenter = (ITableRegionPresenter) presenter;
        } else if (presenter instanceof ITableQueryPresenter) {
            queryPresenter = (ITableQueryPresenter) presenter;
        }
    }

    @Override
    protected void onAddClick() {
        // In select mode the edit screen is opened for a result with request code 0, so a newly
        // created region can be passed back through onActivityResult. Otherwise it is started
        // plainly. All loaded region names count as duplicates.
        if (selectMode) {
            TableRegionEditActivity.startForResult(this, 0, null, (ArrayList<String>) getRegionNamesExcept(null));
        } else {
            TableRegionEditActivity.start(context, null, (ArrayList<String>) getRegionNamesExcept(null));
        }
    }


    @Override
    protected void initData() {
        // The extra's presence, not its value, turns select mode on, so a null name passed to
        // start() still selects.
        selectMode = getIntent().hasExtra("extra_key_select_name");
        hasSelectedName = selectMode;
        selectedName = getIntent().getStringExtra("extra_key_select_name");
    }

    @Override
    public void onTableTypesLoaded(List<TableType> types) {

    }

    @Override
    protected void initTitle() {
        mTitleTv.setText("区域");
        emptyTv.setText("暂无区域");
    }

    private List<TableRegion> regions;


    @Override
    public void onRegionsLoaded(List<TableRegion> regionList) {
        // Kept as received; onItemClick and onItemMoved use positions in it directly.
        regions = regionList;

        List<SkuItem2> skuItem = new ArrayList<>();
        for (TableRegion region : regionList) {
            // Items are built in the same order as regions, so one position indexes both lists in
            // onItemMoved and onItemClick.
            skuItem.add(new SkuItem2(region.regionName, String.valueOf(region.regionID), false, region.sortIndex));

            // Marks the entry whose name matches the name passed at launch; with several matches
            // the last one's index is kept.
            if (hasSelectedName && region.regionName.equals(selectedName)) {
                selectedIndex = skuItem.size() - 1;
            }
        }

        setItems(skuItem);
    }

    @Override
    protected String getPageId() {
        return "TableRegionListActivity";
    }

    @Override
    protected void initWidget() {
        super.initWidget();
        // Loading runs only once queryPresenter has been set through addPresenter. Results come
        // back in onRegionsLoaded and onTablesLoaded.
        if (queryPresenter != null) {
            queryPresenter.queryAllTableRegions();
            queryPresenter.queryAllDiningTables();
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 0 is the one onAddClick uses in select mode. On a successful result the
        // name and id (0 if missing) are copied into this activity's launch intent, which is
        // returned to this activity's caller before it closes.
        switch (requestCode) {
            case 0:
                if (resultCode == Activity.RESULT_OK && data != null) {
                    Intent intent = getIntent();
                    String regionName = data.getStringExtra("extra_key_select_area_name");
                    long regionId = data.getLongExtra("extra_key_select_area_id", 0);
                    intent.putExtra("extra_key_select_area_name", regionName);
                    intent.putExtra("extra_key_select_area_id", regionId);
                    setResult(Activity.RESULT_OK, intent);
                    finish();
                }
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        PresenterBinder.bind(this, ITableRegionPresenter.class, ITableQueryPresenter.class);
        super.onCreate(savedInstanceState);
    }
}
