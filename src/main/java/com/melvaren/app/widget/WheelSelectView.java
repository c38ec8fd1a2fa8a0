/*
 * Bottom wheel picker: setData fills the title and choices, show makes it visible, and the
 * complete button hides it and reports the selected index with its text. The index is the picker
 * value itself, because setData always sets the range to 0 through items.length − 1.
 */
package com.melvaren.app.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.melvaren.app.catering.R;

/**
 * 描述：底部的滚轮选择, 点"完成"后收起并回调选中项
 */
public class WheelSelectView extends LinearLayout {

    public interface OnCompleteClickedListener {

        void onCompleteClicked(int index, String text);
    }

    private final TextView titleTv;
    private final NumberPicker picker;
    private String[] items = new String[0];
    private OnCompleteClickedListener listener;

    public WheelSelectView(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflate(context, R.layout.widget_wheel_select, this);
        titleTv = findViewById(R.id.wheel_select_title_tv);
        picker = findViewById(R.id.wheel_select_np);
        picker.setWrapSelectorWheel(false);
        findViewById(R.id.wheel_select_complete_tv).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The view hides first, even when nothing is reported. With no items or no
                // listener, the click only hides it.
                setVisibility(GONE);
                if (listener != null && items.length > 0) {
                    listener.onCompleteClicked(picker.getValue(), items[picker.getValue()]);
                }
            }
        });
    }

    public void setData(String title, String[] items) {
        this.items = items;
        titleTv.setText(title);
        // Clearing the old labels before changing the range keeps NumberPicker from meeting a
        // labels array shorter than the new range, for example when going from 5 items to 8.
        picker.setDisplayedValues(null);
        picker.setMinValue(0);
        // An empty array still gives the valid range 0 to 0, with no labels.
        picker.setMaxValue(Math.max(0, items.length - 1));
        picker.setDisplayedValues(items.length > 0 ? items : null);
    }

    public void show() {
        setVisibility(VISIBLE);
    }

    /**
     * The index is zero-based, the same as items and the index reported on complete.
     */
    public void setCurrentItem(int index) {
        picker.setValue(index);
    }

    public void setOnCompleteClickedListener(OnCompleteClickedListener listener) {
        this.listener = listener;
    }
}
