/*
 * ListView adapter for a list of sort type names that shows a check icon only on the row at
 * selectedIndex.
 */
package com.melvaren.app.ui.main.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.melvaren.app.module.inventory.R;

import java.util.List;

/**
 * 描述：存货排序类型adapter
 */
public class SortTypeAdapter extends BaseAdapter {

    private List<String> items;
    private Context context;

    /**
     * -1 means no row is selected, since no position equals it.
     */
    private int selectedIndex = -1;

    public SortTypeAdapter(Context context, List<String> items) {
        this.context = context;
        this.items = items;
    }

    /**
     * The list is notified even when the index is unchanged, so every call triggers a redraw.
     */
    public void setSelectedIndex(int selectedIndex) {
        if (this.selectedIndex != selectedIndex) {
            this.selectedIndex = selectedIndex;
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // A null items list shows as empty; getView still indexes items directly, so it is only
        // called when the count is positive.
        return items != null ? items.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return items != null ? items.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        SortTypeViewHolder holder;
        if (convertView == null) {
            // Inflated without a parent, so layout parameters from the root of the item layout are
            // not applied.
            convertView = View.inflate(context, R.layout.item_inventory_sort_type_pop_lv_view, null);
            holder = new SortTypeViewHolder();
            holder.nameTv = (TextView) convertView.findViewById(R.id.sort_type_name_tv);
            holder.selectIconView = (ImageView) convertView.findViewById(R.id.sort_type_select_iv);
            convertView.setTag(holder);
        } else {
            holder = (SortTypeViewHolder) convertView.getTag();
        }

        holder.nameTv.setText(items.get(position));

        // Visibility is set in both branches because recycled rows may carry the icon over from an
        // earlier position.
        if (selectedIndex == position) {
            holder.selectIconView.setVisibility(View.VISIBLE);
        } else {
            holder.selectIconView.setVisibility(View.GONE);
        }
        return convertView;
    }

    class SortTypeViewHolder {
        TextView nameTv;
        ImageView selectIconView;
    }

}
