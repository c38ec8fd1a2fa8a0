/*
 * Focusable dropdown inflated from a layout, holding a list whose rows come from SortTypeAdapter,
 * with one index passed on as selected. setSelectedIndex only hands a new index to the adapter,
 * and notifyDataChanged asks the list to rebind its rows.
 */
package com.melvaren.app.widget;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.melvaren.app.catering.R;
import com.melvaren.app.ui.main.adapter.SortTypeAdapter;

import java.util.List;

/**
 * 描述：单选的筛选列表弹窗, 选中项打勾; 列表的id为sort_list_popup_window_lv
 */
public class ListFilterPopup extends PopupWindow {

    private final ListView listView;
    /**
     * Stays null until setItems runs, so setItems must come before setSelectedIndex or
     * notifyDataChanged.
     */
    private SortTypeAdapter adapter;

    public ListFilterPopup(Context context) {
        super(LayoutInflater.from(context).inflate(R.layout.popup_list_filter, null),
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        listView = getContentView().findViewById(R.id.sort_list_popup_window_lv);
        // The background together with outside touch lets a tap outside the popup close it.
        setBackgroundDrawable(new ColorDrawable(0x33112233));
        setOutsideTouchable(true);
    }

    public void setItems(List<String> items, int selectedIndex) {
        // Each call builds a new adapter, which replaces the old one along with its selection.
        adapter = new SortTypeAdapter(getContentView().getContext(), items);
        adapter.setSelectedIndex(selectedIndex);
        listView.setAdapter(adapter);
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        listView.setOnItemClickListener(listener);
    }

    public void setSelectedIndex(int selectedIndex) {
        adapter.setSelectedIndex(selectedIndex);
    }

    public void notifyDataChanged() {
        adapter.notifyDataSetChanged();
    }

    public void show(View anchor) {
        showAsDropDown(anchor);
    }
}
