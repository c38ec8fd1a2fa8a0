/*
 * Adds no behaviour of its own: both constructors forward to SwipeMenuListView, and the
 * two-argument one is used when the view is inflated from a layout.
 */
package com.melvaren.app.widget.swipemenu;

import android.content.Context;
import android.util.AttributeSet;

import com.baoyz.swipemenulistview.SwipeMenuListView;

/**
 * 描述：只有部分行能左滑出菜单的列表; 哪些行能滑由适配器的ICanSwipeController决定
 */
public class SwipePartMenuListView extends SwipeMenuListView {

    public SwipePartMenuListView(Context context) {
        super(context);
    }

    public SwipePartMenuListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
