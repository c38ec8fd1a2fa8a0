/*
 * Stand-in for the SwipeMenuListView library (com.baoyz, not served by any registry): one button of
 * a swipe menu. SwipeMenuListView draws it as a block of `width` px filled with the background
 * (a color or drawable resource), with the icon and/or the title centred in it.
 */
package com.baoyz.swipemenulistview;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;

public class SwipeMenuItem {

    final Context context;
    int id;
    int backgroundRes;
    int width;
    String title;
    int titleColor = Color.WHITE;
    /** In sp; 0 means 15sp. */
    int titleSize;
    int iconRes;

    public SwipeMenuItem(Context context) {
        this.context = context;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    /** @param resId a color resource (R.color.x) or a drawable resource */
    public void setBackground(int resId) {
        this.backgroundRes = resId;
    }

    /** @param width in px */
    public void setWidth(int width) {
        this.width = width;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /** @param color a color value (not a resource id) */
    public void setTitleColor(int color) {
        this.titleColor = color;
    }

    /** @param size in sp */
    public void setTitleSize(int size) {
        this.titleSize = size;
    }

    public void setIcon(int drawableRes) {
        this.iconRes = drawableRes;
    }

    Drawable background() {
        return load(backgroundRes);
    }

    Drawable icon() {
        return load(iconRes);
    }

    private Drawable load(int resId) {
        if (resId == 0) {
            return null;
        }
        try {
            // A plain color resource comes back as a ColorDrawable.
            return context.getDrawable(resId);
        } catch (RuntimeException e) {
            // A color selector (res/color/*.xml) is not a drawable: use its default color.
            try {
                return new ColorDrawable(context.getColorStateList(resId).getDefaultColor());
            } catch (Resources.NotFoundException e2) {
                return null;
            }
        }
    }
}
