/*
 * Adapts a list of menu items to a grid. When a column count is set, the count is rounded up to
 * fill the last row with blank cells. Blank positions return null from getMenuItem, render with no
 * title or icon, and are disabled, so clicks land only on real items. setItems copies the list and
 * notifies the grid.
 */
package com.melvaren.app.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.melvaren.app.catering.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 描述：菜单格子(图标在上, 标题在下). 设了列数时末行补空格子, 空格子不可点.
 */
public class MenuGridAdapter extends BaseAdapter {

    /**
     * 一个菜单项
     */
    public static class MenuItem {
        public String title;
        public int iconRes;
        public int code;

        public MenuItem(String title, int iconRes, int code) {
            this.title = title;
            this.iconRes = iconRes;
            this.code = code;
        }
    }

    private final Context context;
    private final List<MenuItem> items = new ArrayList<>();
    /**
     * Must be positive, because getCount divides by it. The default of 1 adds no padding.
     */
    private int columnCount = 1;

    public MenuGridAdapter(Context context) {
        this.context = context;
    }

    public void setColumnCount(int columnCount) {
        this.columnCount = columnCount;
    }

    public void setItems(List<MenuItem> menuItems) {
        items.clear();
        // Copies into the adapter's own list, so later changes to the caller's list do not affect
        // the grid until setItems is called again.
        items.addAll(menuItems);
        notifyDataSetChanged();
    }

    public MenuItem getMenuItem(int position) {
        // Positions at or beyond the real items are padding cells and return null.
        return position < items.size() ? items.get(position) : null;
    }

    @Override
    public int getCount() {
        // Rounds up to a whole number of rows. With 7 items and 3 columns this gives (7 + 2) / 3 *
        // 3 = 9, so two blank cells are added.
        return (items.size() + columnCount - 1) / columnCount * columnCount;
    }

    @Override
    public Object getItem(int position) {
        return getMenuItem(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public boolean areAllItemsEnabled() {
        // Must be false for isEnabled to be consulted, which keeps the padding cells from being
        // clicked.
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        return position < items.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // Inflates only when no recycled view is available; either way every field is reset
            // below, so no content is left over from a reused cell.
            convertView = LayoutInflater.from(context).inflate(R.layout.item_menu_grid, parent, false);
        }
        TextView titleTv = convertView.findViewById(R.id.menu_grid_title_tv);
        MenuItem item = getMenuItem(position);
        titleTv.setText(item == null ? "" : item.title);
        // Resource id 0 clears the top drawable of a blank cell.
        titleTv.setCompoundDrawablesWithIntrinsicBounds(0, item == null ? 0 : item.iconRes, 0, 0);
        return convertView;
    }
}
