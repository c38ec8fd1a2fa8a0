/*
 * Backs a sectioned table list. regionTables maps each region ID to its tables, and the adapter
 * flattens it into one row sequence in which every region adds a header row followed by its table
 * rows. For example, regions of 2 and 3 tables give headers at 0 and 3 and seven rows in all.
 * getCount, getItem, getItemViewType and getRegionBounds each recompute positions by walking the
 * map in iteration order, and setTables and setRegionNames keep that order aligned with
 * regionNames. In edit mode each table row shows drag and top handles. moveTable reorders a
 * region's list, replays the move in sourceRegionTables when that holds a different number of
 * tables, assigns new sortIndex values and reports the changed tables through OrderChangeListener.
 */
package com.melvaren.app.ui.table.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.baoyz.swipemenulistview.ICanSwipeController;
import com.melvaren.app.res.base.R;
import com.melvaren.app.ui.table.DiningTableListActivity;
import com.melvaren.lib.modcore.CategoryService;
import com.melvaren.lib.modcore.model.DiningTable;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

public class TableListAdapter extends BaseAdapter implements ICanSwipeController {

    private Context context;
    /**
     * Created once from the constructor's context and reused for every row inflated in getView.
     */
    private LayoutInflater inflater;
    //key:桌类ID，value：该桌类下的所有桌
    private LinkedHashMap<Long, List<DiningTableListActivity.TableItem>> regionTables;
    /**
     * Full per-region lists that moveTable also reorders. The constructor points this at the same
     * map as regionTables, while setTables replaces only regionTables, so afterwards the two maps
     * can hold different lists.
     */
    private LinkedHashMap<Long, List<DiningTableListActivity.TableItem>> sourceRegionTables;
    //key:桌类ID，value：桌类名
    private LinkedHashMap<Long, String> regionNames;
    /**
     * Read on every getView call; setting it does not call notifyDataSetChanged itself.
     */
    private boolean editMode;
    /**
     * Size of the region whose header getItem returned last. getView reads it right after calling
     * getItem to print the count in the header text, so the two calls must stay in that order.
     */
    private int regionTableCount;
    /**
     * Optional; moveTable skips the callback when this is null.
     */
    private OrderChangeListener sortListener;

    public interface OrderChangeListener {

        /**
         * Receives only the tables whose sortIndex moveTable changed: either the moved one alone,
         * or it and every table after it in the region. The flag tells whether the move was to the
         * top.
         */
        void onSorted(List<DiningTable> sortedTables, boolean topedTable);
    }

    /**
     * Both maps start as the same instance, so until setTables or setSourceRegionTables is called
     * a move edits a single set of lists.
     */
    public TableListAdapter(Context context, LinkedHashMap<Long, List<DiningTableListActivity.TableItem>>  regionTables) {
        inflater = LayoutInflater.from(context);
        this.context = context;
        this.regionTables = regionTables;
        this.sourceRegionTables = regionTables;
    }

    /**
     * Returns the list holding the table at a list position, looked up by the table's regionID. A
     * header position yields a String or null from getItem, so the result there is null.
     */
    private List<DiningTableListActivity.TableItem> getRegionTables(int position) {
        DiningTableListActivity.TableItem table;
        Object obj = getItem(position);
        List<DiningTableListActivity.TableItem> tables = null;
        if (obj instanceof DiningTableListActivity.TableItem) {
            table = (DiningTableListActivity.TableItem) obj;
            tables = regionTables.get(table.diningTable.regionID);
        }
        return tables;
    }

    /**
     * @param rt 按桌类ID分组的桌
     */
    private void sortRegions(LinkedHashMap<Long, List<DiningTableListActivity.TableItem>>  rt) {
        //按照regionNames顺序重新排列rt，使两者保持一致
        if (regionNames != null) {
            // LinkedHashMap keeps insertion order, so removing and re-putting a key moves it to
            // the end. Doing this for each key in regionNames order leaves those regions in that
            // order, with regions missing from regionNames left in front. Example: rt order B, X,
            // A with names A, B ends as X, A, B.
            Set<Long> keySet = regionNames.keySet();
            for (long key : keySet) {
                // Names with no tables are skipped, so no empty region is added.
                if(!rt.containsKey(key)) {
                    continue;
                }
                List<DiningTableListActivity.TableItem> value = rt.get(key);
                rt.remove(key);
                rt.put(key, value);
            }
        }
    }

    /*
     * 移动桌的位置并重新计算排序值，
     * (排序结果通过sortListener通知调用者)
     */
    public void moveTable(int src, int dst, boolean moved2Top) {
        // src and dst are adapter positions that count header rows. The region is taken from src's
        // header, so dst is read as a slot within that same region.
        if (src == dst) {
            return;
        }
        int[] range = getRegionBounds(src);
        // Converts positions to indices within the region list; a header at 3 and src 5 gives
        // index 1. With moved2Top the target is index 0 whatever dst is.
        int srcPosition = src - range[0] -1;
        int dstPosition = moved2Top ? 0 : (dst - range[0] - 1);
        if(srcPosition == dstPosition) {
            return;
        }
        // This is the list getItem reads, so moving within it changes the displayed order.
        List<DiningTableListActivity.TableItem> allTables = getRegionTables(src);

        DiningTableListActivity.TableItem srcTableInfo = allTables.get(srcPosition);
        // Taken before the move, so it is the table that currently holds the target slot; it is
        // used below to find the same slot in the full list by tableID.
        DiningTableListActivity.TableItem dstTableInfo = allTables.get(dstPosition);
        allTables.remove(srcPosition);
        allTables.add(dstPosition, srcTableInfo);

        List<DiningTableListActivity.TableItem> sourceTables = sourceRegionTables.get(srcTableInfo.diningTable.regionID);
        // Different sizes mean the displayed list is a subset of the full list. The move is then
        // replayed on the full list with both indices remapped by tableID, and the new sort values
        // are computed against the full order.
        if(sourceTables.size()!=allTables.size()){
            int i=0;
            for (DiningTableListActivity.TableItem tableInfo : sourceTables) {
                if(tableInfo.diningTable.tableID == dstTableInfo.diningTable.tableID){
                    dstPosition=i;
                }else if (tableInfo.diningTable.tableID == srcTableInfo.diningTable.tableID) {
                    srcPosition=i;
                }
                i++;
            }
            sourceTables.remove(srcPosition);
            sourceTables.add(dstPosition, srcTableInfo);
        }else{
            // Same size: the displayed list stands as the full order for the sort computation.
            sourceTables=allTables;
        }

        List<DiningTable> tableList = new ArrayList<>();
        // The new sortIndex goes between the neighbours of the target slot. 0 is used before the
        // first table, and at the last slot the next value equals the previous one. Example:
        // neighbours 100 and 200 give 150, and only the moved table changes.
        int prevSort = dstPosition==0?0:sourceTables.get(dstPosition-1).diningTable.sortIndex;
        int nextSort = dstPosition==sourceTables.size()-1?prevSort:sourceTables.get(dstPosition+1).diningTable.sortIndex;
        int replaceSort = (prevSort + nextSort)/2;
        // When no value is free between the neighbours, the moved table and every table after it
        // are renumbered upward from the previous value in SORT_STEP increments. This happens with
        // neighbours 100 and 101, and at the last slot, where only the moved table is renumbered.
        if (replaceSort==prevSort || replaceSort==nextSort) {
            for (int i = dstPosition; i < sourceTables.size(); i++) {
                prevSort += CategoryService.SORT_STEP;
                DiningTableListActivity.TableItem table = sourceTables.get(i);
                table.diningTable.sortIndex=prevSort;
                tableList.add(table.diningTable);
            }
        }else{
            DiningTableListActivity.TableItem table = sourceTables.get(dstPosition);
            table.diningTable.sortIndex = replaceSort;
            tableList.add(table.diningTable);
        }
        // The listener is called before the list refresh, and it gets the DiningTable objects
        // themselves with their sortIndex already updated.
        if(sortListener!=null) {
            sortListener.onSorted(tableList, moved2Top);
        }
        notifyDataSetChanged();
    }

    public void setSortListener(OrderChangeListener sortListener) {
        this.sortListener = sortListener;
    }

    /**
     * Replaces the map that moveTable mirrors moves into; it is held separately from the displayed
     * map that setTables builds.
     */
    public void setSourceRegionTables(LinkedHashMap<Long, List<DiningTableListActivity.TableItem>> tables){
        if(tables == null){
            this.sourceRegionTables = null;
            return;
        }
        this.sourceRegionTables=tables;
    }

    /**
     * Rebuilds the displayed map from a flat list by grouping tables by regionID. Within a region,
     * tables keep their input order, and regions appear in first-seen order until sortRegions
     * aligns them with regionNames. The full-list map is left as it was.
     */
    public void setTables(List<DiningTableListActivity.TableItem> tabList) {
        // null empties the list and invalidates the adapter instead of just refreshing it.
        if (tabList == null) {
            this.regionTables = new LinkedHashMap<>();
            notifyDataSetInvalidated();
        } else {
            LinkedHashMap<Long, List<DiningTableListActivity.TableItem>>  rt = new LinkedHashMap<>();
            for (DiningTableListActivity.TableItem table : tabList) {
                long regionId = table.diningTable.regionID;
                if (!rt.containsKey(regionId)) {
                    rt.put(regionId,new ArrayList<DiningTableListActivity.TableItem>());
                    rt.get(regionId).add(table);
                } else {
                    rt.get(regionId).add(table);
                }
            }

            sortRegions(rt);
            this.regionTables = rt;
            notifyDataSetChanged();
        }
    }

    public void setEditMode(boolean editMode) {
        this.editMode = editMode;
    }

    public boolean isEditMode() {
        return editMode;
    }

    /**
     * <p>ints[0] == -1 表示没有区域
     * <p>ints[1] == -1 表示没有区域或该区域是最后一个
     * @param position 列表中的位置
     * @return 所在区域标题的位置和下一个区域标题的位置
     */
    public int[] getRegionBounds(int position){
        // Both bounds start at -1, which is what header positions and positions past the end
        // return.
        int[] ints = new int[2];
        ints[0] = -1;
        ints[1] = -1;
        int endPosition = 0;
        int count = 0;
        for(long key : regionTables.keySet()) {
            // endPosition is the position of the next region's header: the current header, plus
            // one, plus the region's size.
            endPosition = count + regionTables.get(key).size() + 1;
            // The test is strict on both sides, so only table rows match. Example: regions of 2
            // and 3 tables have headers at 0 and 3. Position 4 gives {3, -1} because the second
            // region ends at the row count 7, and position 1 gives {0, 3}.
            if(position > count && position < endPosition) {
                ints[0] = count;
                ints[1] = endPosition;
                if(endPosition == getCount()){
                    ints[1] = -1;
                }
                break;
            }
            count = endPosition;
        }
        return ints;
    }

    /**
     * Concatenates every region's tables in display order, without header rows.
     */
    public List<DiningTableListActivity.TableItem> getAllTables() {
        List<DiningTableListActivity.TableItem> list = new ArrayList<>();
        for (List<DiningTableListActivity.TableItem> lv: regionTables.values()) {
            list.addAll(lv);
        }
        return list;
    }

    /**
     * 设置区域的名字
     */
    public void setRegionNames(LinkedHashMap<Long, String> regionNames) {
        this.regionNames = regionNames;
        // Reorders the current regions in place to the new name order, then refreshes so headers
        // show the new names.
        sortRegions(regionTables);
        notifyDataSetChanged();
    }

    /**
     * Only table rows can be swiped; header rows and positions outside the list report type 0.
     */
    @Override
    public boolean canSwipe(int position) {
        if (getItemViewType(position) == 0) {
            return false;
        } else {
            return true;
        }
    }

    @Override
    public int getCount() {
        // 所有桌的数量 ＋ 区域的个数
        int count = 0;
        // Each region counts one header row, even when it has no tables.
        for(long key: regionTables.keySet()) {
            count ++;
            count += regionTables.get(key).size();
        }
        return count;
    }

    @Override
    public Object getItem(int position) {
        int count = 0;
        for(long key: regionTables.keySet()) {
            // Header row: returns the region name, or null when no names are set or the region has
            // none. As a side effect it records the region's size in regionTableCount.
            if(position == count) {
                Object result = regionNames == null? null : regionNames.get(key);
                regionTableCount=regionTables.get(key).size();
                return result;
            }
            // This region's table rows sit at count + 1 through count + size, so position - 1 -
            // count is the index within the region.
            if(position <= count + regionTables.get(key).size()){
                return regionTables.get(key).get(position-1-count);
            }
            count = count + regionTables.get(key).size() + 1;
        }
        // Positions past the last row return null.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        int type = 0;
        int count = 0;
        // Walks headers the same way getItem does. A header position gives 0, a position before
        // the next header gives 1, and anything past the end, or an empty map, stays 0.
        for(long key: regionTables.keySet()) {
            if(position == count) {
                type = 0;
                break;
            }
            count = count + regionTables.get(key).size() + 1;
            if(position < count){
                type = 1;
                break;
            }
        }
        return type;
    }

    /**
     * Two types let the ListView recycle title rows and table rows separately, so a convertView
     * always matches the type being bound.
     */
    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        int viewType = getItemViewType(position);
        if(viewType == 0) {
            TitleHolder titleViewHolder;
            // Holder pattern: child views are looked up once when a row is inflated and reached
            // through the tag afterward.
            if (convertView == null) {
                titleViewHolder = new TitleHolder();
                convertView = inflater.inflate(R.layout.item_title, parent, false);
                titleViewHolder.titleView = (TextView) convertView.findViewById(R.id.item_title_tv);
                convertView.setTag(titleViewHolder);
            } else {
                titleViewHolder = (TitleHolder) convertView.getTag();
            }
            Object obj = getItem(position);
            // Header text is set only when the region has a name. The count comes from
            // regionTableCount, which the getItem call just above has set.
            if(obj instanceof String) {
                String title = (String) obj;
                titleViewHolder.titleView.setText(title + "(" + regionTableCount + "桌)");
            }
        } else if(viewType == 1) {
            ItemHolder itemHolder;
            if (convertView == null) {
                itemHolder = new ItemHolder();
                convertView = inflater.inflate(R.layout.item_table_list, parent, false);
                itemHolder.selectCheckBox = (CheckBox) convertView.findViewById(R.id.table_select_cb);
                itemHolder.numberView = (TextView) convertView.findViewById(R.id.table_num_tv);
                itemHolder.typeView = (TextView) convertView.findViewById(R.id.table_type_tv);
                itemHolder.arrowView = (ImageView) convertView.findViewById(R.id.type_arrow_iv);

                itemHolder.dragHandle = (ImageView) convertView.findViewById(R.id.type_handle_drag_iv);
                itemHolder.topHandle = (ImageView) convertView.findViewById(R.id.type_handle_top_iv);

                convertView.setTag(itemHolder);
            } else {
                itemHolder = (ItemHolder) convertView.getTag();
            }

            if(editMode) {
                itemHolder.selectCheckBox.setVisibility(View.VISIBLE);
                itemHolder.arrowView.setVisibility(View.INVISIBLE);
                itemHolder.dragHandle.setVisibility(View.VISIBLE);
                itemHolder.topHandle.setVisibility(View.VISIBLE);
                // The listener is set again on every bind, so a recycled row moves the table at
                // its current position to the top of its region.
                itemHolder.topHandle.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        moveTable(position,0, true);
                    }
                });
            } else {
                // Outside edit mode the handles are GONE, so a listener left from edit mode
                // receives no clicks.
                itemHolder.selectCheckBox.setVisibility(View.GONE);
                itemHolder.arrowView.setVisibility(View.VISIBLE);
                itemHolder.dragHandle.setVisibility(View.GONE);
                itemHolder.topHandle.setVisibility(View.GONE);
            }

            Object obj = getItem(position);
            if(obj instanceof  DiningTableListActivity.TableItem) {
                DiningTableListActivity.TableItem table = (DiningTableListActivity.TableItem) getItem(position);
                itemHolder.numberView.setText(String.valueOf(table.diningTable.tableName));
                itemHolder.typeView.setText(table.diningTable.typeName);
                // The checked state comes from the item's own flag, so the selection follows the
                // table rather than the recycled view.
                itemHolder.selectCheckBox.setChecked(table.checked);
            }
        }
        return convertView;
    }

    private static class TitleHolder {
        TextView titleView;
    }

    private static class ItemHolder {
        CheckBox selectCheckBox;
        TextView numberView;
        TextView typeView;
        ImageView arrowView;

        ImageView dragHandle;
        ImageView topHandle;

    }

}
