/*
 * Wraps a PopupWindow around a single-choice list whose first row is always 全部. setData builds the
 * rows, and show drops the list below an anchor with the remembered row checked. A tap records the
 * row, closes the popup and reports the row's position and text, and reset returns the remembered
 * choice to row 0.
 */
package com.melvaren.app.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;

import java.util.ArrayList;
import java.util.List;

/**
 * 描述：筛选项弹窗, 第一项为"全部"; 选中一项后关闭
 */
public class CategoryFilterPopup {

    public interface OnItemSelectedListener {

        void onItemSelected(int position, String data);
    }

    private final Context context;
    private final PopupWindow popup;
    private final ListView listView;
    private final List<String> data = new ArrayList<>();
    /**
     * Position of the last tapped row in data. It survives dismiss and setData and is re-applied
     * on every show.
     */
    private int selected;
    private OnItemSelectedListener listener;

    public CategoryFilterPopup(Context context) {
        this.context = context;
        listView = new ListView(context);
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        listView.setBackgroundColor(Color.WHITE);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The popup is already closed by the time the listener runs, and it closes even
                // when no listener is set.
                selected = position;
                popup.dismiss();
                if (listener != null) {
                    // position counts the 全部 row, so when 全部 was prepended it is one more than the
                    // index in the caller's list.
                    listener.onItemSelected(position, data.get(position));
                }
            }
        });
        // The true flag makes the popup focusable; together with a background drawable and outside
        // touch, a tap outside closes it.
        popup = new PopupWindow(listView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        popup.setBackgroundDrawable(new ColorDrawable(0x33112233));
        popup.setOutsideTouchable(true);
    }

    public void setData(List<String> list) {
        data.clear();
        // 库存页送来的名字已以"全部"开头
        if (list.isEmpty() || !"全部".equals(list.get(0))) {
            data.add("全部");
        }
        data.addAll(list);
        // A new adapter is built on each call over the same data list.
        listView.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_list_item_single_choice, data));
    }

    public void setDismissListener(PopupWindow.OnDismissListener dismissListener) {
        popup.setOnDismissListener(dismissListener);
    }

    public void setOnItemSelectedListener(OnItemSelectedListener listener) {
        this.listener = listener;
    }

    public void show(View anchor) {
        // The check is set before showing so that a reopened popup marks the last choice.
        listView.setItemChecked(selected, true);
        popup.showAsDropDown(anchor);
    }

    public void dismiss() {
        popup.dismiss();
    }

    /**
     * 选回"全部"
     */
    public void reset() {
        selected = 0;
        listView.setItemChecked(0, true);
    }
}
