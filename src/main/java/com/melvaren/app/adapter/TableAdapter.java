/*
 * Shows dining tables as RecyclerView cells, each with region and table name, a count, and a
 * background that reflects whether the table has a usage and an order. setTables groups tables by
 * region ID, and reorderRegions puts those groups in the order given by setRegions.
 * filterTablesByRegion builds visibleTables from one region or from all of them, then drops tables
 * that have a usage when filterUnused is on. Usages sit in a map keyed by table ID that binding
 * and filtering both read. None of these methods notify the adapter, so callers must do that after
 * changing data.
 */
package com.melvaren.app.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.melvaren.app.module.res.R;
import com.melvaren.lib.modcore.model.DiningTable;
import com.melvaren.lib.modcore.model.TableRegion;
import com.melvaren.lib.modcore.model.TableUsage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

public class TableAdapter extends RecyclerView.Adapter<TableAdapter.TableViewHolder> {

    private final Context context;
    private final LayoutInflater inflater;

    /**
     * A LinkedHashMap, so iteration follows insertion order; reorderRegions rearranges that order
     * and the all-regions view follows it.
     */
    private HashMap<Long, List<DiningTable>> tablesByRegion = new LinkedHashMap<>();
    /**
     * What the adapter actually displays; filterTablesByRegion rebuilds it and filterOccupied may
     * replace it.
     */
    private List<DiningTable> visibleTables = new ArrayList<>();

    private List<TableRegion> regions = new ArrayList<>();
    private HashMap<Long, TableUsage> usages = new HashMap<>();

    /**
     * 0 means every region. It is kept across setTables calls, so a refresh keeps the current
     * region.
     */
    private long selectedRegionId = 0;
    private boolean filterUnused;

    public TableAdapter(Context context) {
        this.context = context;
        this.inflater = LayoutInflater.from(this.context);
    }

    private Object getItem(int position) {
        return this.visibleTables.get(position);
    }

    @Override
    public int getItemCount() {
        return this.visibleTables.size();
    }

    @Override
    public TableViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = this.inflater.inflate(R.layout.item_open_table, parent, false);
        return new TableViewHolder(itemView);
    }

    class TableViewHolder extends RecyclerView.ViewHolder {
        TextView nameView;
        TextView countView;
        FrameLayout backgroundView;

        TableViewHolder(View itemView) {
            super(itemView);
            this.nameView = (TextView) itemView.findViewById(R.id.item_name_tv);
            this.countView = (TextView) itemView.findViewById(R.id.item_count_tv);
            this.backgroundView = (FrameLayout) itemView.findViewById(R.id.item_background_fl);
        }
    }

    private OnTableClickListener listener;

    public void setOnTableClickListener(OnTableClickListener listener) {
        this.listener = listener;
    }

    public interface OnTableClickListener {
        void onTableClick(View view, DiningTable table, TableUsage usage);
    }

    @Override
    public void onBindViewHolder(TableViewHolder holder, int position) {
        final Resources resources = this.context.getResources();

        Object item = getItem(position);
        if (item == null) {
            return;
        }

        final DiningTable table = (DiningTable) item;
        // Strips every occurrence of that character from the region name before it prefixes the
        // table name.
        String regionName = table.regionName.replace("区", "");
        String tableName = table.tableName;
        holder.nameView.setText(regionName + tableName);

        String countText = extractDigits(table.typeName);
        final TableUsage usage = this.usages.get(table.tableID);
        // Three looks: a usage with a non-empty orderID, a usage without one, and no usage, which
        // shows "0/" before the digits.
        if (usage != null) {
            holder.countView.setText(usage.numOfCustomer + "/" + countText);

            if (!TextUtils.isEmpty(usage.orderID)) {
                holder.backgroundView.setBackgroundResource(R.drawable.bg_round_rectangle_green);
                holder.nameView.setTextColor(resources.getColor(R.color.white));
                holder.countView.setTextColor(resources.getColor(R.color.white));
            } else {
                holder.backgroundView.setBackgroundResource(R.drawable.bg_round_rectangle_white_dash);
                holder.nameView.setTextColor(resources.getColor(R.color.primary));
                holder.countView.setTextColor(resources.getColor(R.color.primary));
            }
        } else {
            holder.countView.setText("0/" + countText);
            holder.backgroundView.setBackgroundResource(R.drawable.bg_round_rectangle_white);
            holder.nameView.setTextColor(resources.getColor(R.color.font_can_choose));
            holder.countView.setTextColor(resources.getColor(R.color.font_can_choose));
        }

        holder.backgroundView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    // usage is null for tables without one, so listeners must handle null.
                    listener.onTableClick(view, table, usage);
                }
            }
        });
    }

    /**
     * Returns the last run of digits in the given text, or "-" if there is none.
     */
    private String extractDigits(String source) {
        if (TextUtils.isEmpty(source)) {
            return "-";
        }

        StringBuilder result = new StringBuilder();
        boolean hadDigit = false;

        // Walks backwards, appending digits in reverse, and stops at the first non-digit after a
        // digit. For "A12B34" it collects '4' and '3', stops at 'B', and reversing gives "34".
        for (int i = source.length() - 1; i >= 0; i--) {
            char c = source.charAt(i);
            if (c >= '0' && c <= '9') {
                hadDigit = true;
                result.append(c);
            } else {
                if (hadDigit) {
                    break;
                }
            }
        }

        int len = result.length();
        // Reached when the text holds no digit at all, e.g. "AB".
        if (len <= 0) {
            return "-";
        }

        return result.reverse().toString();
    }

    public void setTables(List<DiningTable> tables) {
        // Previous groups are discarded. Tables are grouped by regionID in the order each region
        // first appears, then the groups are sorted by region and filtered again.
        this.tablesByRegion.clear();

        for (DiningTable table : tables) {

            List<DiningTable> regionTables = this.tablesByRegion.get(table.regionID);
            if (regionTables == null) {
                regionTables = new ArrayList<>();
                this.tablesByRegion.put(table.regionID, regionTables);
            }
            regionTables.add(table);
        }

        reorderRegions();
        filterTablesByRegion(this.selectedRegionId);
    }

    public void putUsage(TableUsage usage) {
        this.usages.put(usage.tableID, usage);
    }

    /**
     * Re-keys the same usage object under the new table's ID after updating its fields; any usage
     * already on the new table is replaced.
     */
    public void moveUsage(TableUsage usage, DiningTable newTable) {
        this.usages.remove(usage.tableID);
        usage.tableID = newTable.tableID;
        usage.tableName = newTable.tableName;
        usage.regionName = newTable.regionName;
        this.usages.put(newTable.tableID, usage);
    }

    public void removeUsage(Long tableID) {
        this.usages.remove(tableID);
    }

    public void selectRegion(Long regionID, boolean filterUnused) {
        this.filterUnused = filterUnused;
        filterTablesByRegion(regionID);
    }

    public void setFilterUnused(boolean unused) {
        this.filterUnused = unused;
        filterTablesByRegion(this.selectedRegionId);
    }

    public void filterTablesByRegion(Long regionID) {

        this.selectedRegionId = regionID;

        this.visibleTables.clear();
        // 0 concatenates every group in map order, and an ID with no tables leaves the list empty.
        // regionID is unboxed, so it must not be null.
        if (regionID == 0) {
            for (Long regionKey : this.tablesByRegion.keySet()) {
                this.visibleTables.addAll(this.tablesByRegion.get(regionKey));
            }
        } else {
            if (this.tablesByRegion.containsKey(regionID)) {
                this.visibleTables.addAll(this.tablesByRegion.get(regionID));
            }
        }

        filterOccupied();
    }

    private void filterOccupied() {
        if (!this.filterUnused) {
            return;
        }

        // With no usages or no visible tables, nothing can be occupied, so the list is kept as
        // built.
        if (this.usages.size() <= 0) {
            return;
        }

        if (this.visibleTables.size() <= 0) {
            return;
        }

        List<DiningTable> unusedTables = new ArrayList<>();
        for (DiningTable table : this.visibleTables) {
            TableUsage tableUsage = this.usages.get(table.tableID);
            if (tableUsage == null) {
                unusedTables.add(table);
            }
        }

        // Replaces the list object rather than clearing it; the next filter call clears and
        // refills this new list.
        this.visibleTables = unusedTables;
    }

    public void setRegions(List<TableRegion> regions) {
        // Only reorders existing groups; visibleTables keeps its old order until the next filter
        // call.
        this.regions = regions;
        reorderRegions();
    }

    /**
     * Null clears all usages; for duplicate table IDs the later usage wins.
     */
    public void setUsages(List<TableUsage> usages) {
        this.usages.clear();
        if (usages != null) {
            for (TableUsage usage : usages) {
                this.usages.put(usage.tableID, usage);
            }
        }
    }

    /**
     * Re-inserts the table groups in the order of the regions list.
     */
    private void reorderRegions() {

        // With zero or one region there is no order to apply.
        if (this.regions.size() <= 1) {
            return;
        }

        // Removing and re-putting moves each key to the end of the map, so listed regions end up
        // in list order after any unlisted ones: keys [9,3,5] with regions [5,3] become [9,5,3].
        for (TableRegion region : this.regions) {
            List<DiningTable> regionTables = this.tablesByRegion.remove(region.regionID);
            if (regionTables != null) {
                this.tablesByRegion.put(region.regionID, regionTables);
            }
        }
    }
}
