/*
 * Menu popup built from parallel lists of texts and optional icons, laid out in a row or a column.
 * Each item reports its position and text to the listener set later, and the listener's return
 * value decides whether the popup closes. With no listener, clicks do nothing. show drops the menu
 * below an anchor, and showAt places it at a screen x.
 */
package com.melvaren.app.widget.popup;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.melvaren.app.catering.R;

import java.util.List;

/**
 * 描述：弹出的菜单. 点击一项时回调, 回调返回true(已处理)时菜单关闭.
 */
public class PopupMenu extends PopupWindow {

    public interface OnMenuItemClickListener {
        boolean onClick(int position, String text);
    }

    private OnMenuItemClickListener itemClickListener;

    /**
     * @param icons      各项的图标, 可为null
     * @param horizontal 为true时各项排成一行(图标在文字上方), 否则排成一列
     */
    public PopupMenu(Context context, List<Drawable> icons, List<String> texts, boolean horizontal) {
        super(context);
        LayoutInflater inflater = LayoutInflater.from(context);
        LinearLayout container = (LinearLayout) inflater.inflate(R.layout.popup_menu, null);
        container.setOrientation(horizontal ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
        // texts drives the item count, so a non-null icons list must hold at least as many
        // entries.
        for (int i = 0; i < texts.size(); i++) {
            final int position = i;
            final String text = texts.get(i);
            TextView item = (TextView) inflater.inflate(R.layout.item_popup_menu, container, false);
            item.setText(text);
            if (icons != null) {
                // The arguments are left, top, right, bottom: a row puts the icon above the text,
                // and a column puts it to the left.
                item.setCompoundDrawablesWithIntrinsicBounds(horizontal ? null : icons.get(i), horizontal ? icons.get(i) : null, null, null);
            }
            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The listener is read at click time, so setOnMenuItemClickListener can be
                    // called after construction.
                    if (itemClickListener != null && itemClickListener.onClick(position, text)) {
                        dismiss();
                    }
                }
            });
            container.addView(item);
        }
        setContentView(container);
        setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setFocusable(true);
        setOutsideTouchable(true);
    }

    public void setOnMenuItemClickListener(OnMenuItemClickListener listener) {
        itemClickListener = listener;
    }

    public void show(View anchor) {
        showAsDropDown(anchor);
    }

    /**
     * 菜单的背景图
     */
    public void setContentResource(int drawableRes) {
        getContentView().setBackgroundResource(drawableRes);
    }

    /**
     * 显示在anchor下方, 左边距离屏幕左边x
     */
    public void showAt(View anchor, int x, int y) {
        // showAsDropDown takes an x offset from the anchor's left edge, so the anchor's screen x
        // is subtracted. An anchor at 200 and an x of 50 give an offset of −150. y stays relative
        // to the anchor's bottom.
        int[] location = new int[2];
        anchor.getLocationOnScreen(location);
        showAsDropDown(anchor, x - location[0], y);
    }
}
