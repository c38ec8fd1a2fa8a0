/*
 * Bottom popup with one wheel for picking a street from the list handed to setData; confirming
 * closes it and reports the street at the wheel's index. Its static helpers build the wheel and
 * turn address lists into name arrays, and AddressPicker uses them as well.
 */
package com.melvaren.app.widget;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.melvaren.useragent.bean.AddressBean;

import java.util.ArrayList;
import java.util.List;

/**
 * 描述：底部滚轮选街道
 */
public class StreetPicker extends PopupWindow implements WheelSelectView.OnCompleteClickedListener {

    public interface OnStreetSelectListener {

        void onStreetSelected(AddressBean bean);
    }

    private final WheelSelectView wheel;
    /**
     * Holds the list passed to setData, so indexes from the wheel map back into it; it starts
     * empty.
     */
    private List<AddressBean> streets = new ArrayList<>();
    private OnStreetSelectListener listener;

    public StreetPicker(Context context) {
        super(context);
        wheel = newWheel(context, this);
        setContentView(wheel);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setFocusable(true);
        setBackgroundDrawable(new ColorDrawable());
    }

    static WheelSelectView newWheel(Context context, WheelSelectView.OnCompleteClickedListener listener) {
        WheelSelectView wheel = new WheelSelectView(context, null);
        wheel.setOrientation(LinearLayout.VERTICAL);
        wheel.setBackgroundColor(0xFFFFFFFF);
        wheel.setOnCompleteClickedListener(listener);
        return wheel;
    }

    /**
     * Names come out in list order, so wheel position i is list element i; an empty list gives an
     * empty array.
     */
    static String[] names(List<AddressBean> list) {
        String[] names = new String[list.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = list.get(i).name;
        }
        return names;
    }

    public void setData(List<AddressBean> list) {
        streets = list;
        wheel.setData("选择街道", names(list));
    }

    public void setOnStreetSelectListener(OnStreetSelectListener listener) {
        this.listener = listener;
    }

    public void show(View anchor) {
        // The wheel is shown before the window is placed at the bottom of the screen.
        wheel.show();
        showAtLocation(anchor, Gravity.BOTTOM, 0, 0);
    }

    @Override
    public void onCompleteClicked(int index, String text) {
        // The popup closes first; the street comes from the list last given to setData, at the
        // wheel's index.
        dismiss();
        if (listener != null) {
            listener.onStreetSelected(streets.get(index));
        }
    }
}
