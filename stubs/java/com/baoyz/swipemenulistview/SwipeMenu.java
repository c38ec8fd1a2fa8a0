/*
 * Stand-in for the SwipeMenuListView library (com.baoyz, not served by any registry): the items of
 * one row's swipe menu, laid out left to right in the order they are added.
 */
package com.baoyz.swipemenulistview;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class SwipeMenu {

    final Context context;
    final List<SwipeMenuItem> items = new ArrayList<>();

    public SwipeMenu(Context context) {
        this.context = context;
    }

    public void addMenuItem(SwipeMenuItem item) {
        items.add(item);
    }

    public SwipeMenuItem getMenuItem(int index) {
        return items.get(index);
    }

    /** Sum of the item widths in px: how far the row slides when the menu is open. */
    int width() {
        int width = 0;
        for (SwipeMenuItem item : items) {
            width += Math.max(0, item.width);
        }
        return width;
    }
}
