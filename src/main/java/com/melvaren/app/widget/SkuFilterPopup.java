/*
 * Dropdown popup that turns a SkuBean's groups into a scrolling column of headings and checkboxes,
 * with reset and confirm buttons below. setData rebuilds the column along with two parallel lists,
 * checkBoxes and values, where equal indexes tie each box to its SKUValue. Confirm closes the
 * popup and sends a new SkuBean built from the checked values; reset only clears the boxes. Checks
 * survive dismiss and show but are lost on the next setData.
 */
package com.melvaren.app.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;

import com.melvaren.app.bean.SkuBean;
import com.melvaren.lib.modcore.model.SKUValue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 描述：规格筛选弹窗: 按类型列出属性供勾选, "确定"送出勾选的属性, "重置"清除勾选
 */
public class SkuFilterPopup {

    public interface OnSkuSelectedListener {

        void onSkuSelected(SkuBean skuBean);
    }

    private final Context context;
    private final PopupWindow popup;
    private final LinearLayout valuesLayout;
    /**
     * Same length and order as values; selected relies on index i meaning the same item in both
     * lists.
     */
    private final List<CheckBox> checkBoxes = new ArrayList<>();
    private final List<SKUValue> values = new ArrayList<>();
    private OnSkuSelectedListener listener;

    public SkuFilterPopup(Context context) {
        this.context = context;
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setBackgroundColor(Color.WHITE);
        ScrollView scrollView = new ScrollView(context);
        valuesLayout = new LinearLayout(context);
        valuesLayout.setOrientation(LinearLayout.VERTICAL);
        scrollView.addView(valuesLayout);
        // A height of 0 with weight 1 gives the scroll area the space the button row does not use.
        layout.addView(scrollView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        LinearLayout buttons = new LinearLayout(context);
        Button resetBt = new Button(context);
        resetBt.setText("重置");
        resetBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reset neither closes the popup nor notifies the listener.
                reset();
            }
        });
        Button okBt = new Button(context);
        okBt.setText("确定");
        okBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The result is built after dismiss, from the boxes' current state.
                popup.dismiss();
                if (listener != null) {
                    listener.onSkuSelected(selected());
                }
            }
        });
        // Zero widths with equal weights split the row evenly between the two buttons.
        buttons.addView(resetBt, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        buttons.addView(okBt, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        layout.addView(buttons);

        popup = new PopupWindow(layout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        popup.setBackgroundDrawable(new ColorDrawable(0x33112233));
        popup.setOutsideTouchable(true);
    }

    public void setData(SkuBean skuBean) {
        // The old views and both lists are cleared together so their indexes stay aligned, which
        // also drops every earlier check.
        valuesLayout.removeAllViews();
        checkBoxes.clear();
        values.clear();
        // 12 dp in pixels via density, for example 36 at density 3, used for the heading padding.
        int padding = (int) (12 * context.getResources().getDisplayMetrics().density);
        for (Map.Entry<String, List<SKUValue>> entry : skuBean.entrySet()) {
            // Empty groups are skipped, because with no values there is no first item to name a
            // heading.
            if (entry.getValue().isEmpty()) {
                continue;
            }
            TextView typeTv = new TextView(context);
            // The heading text is the type of the group's first value, not the map key.
            typeTv.setText(entry.getValue().get(0).getSkuType());
            typeTv.setPadding(padding, padding, padding, 0);
            valuesLayout.addView(typeTv);
            for (SKUValue value : entry.getValue()) {
                CheckBox checkBox = new CheckBox(context);
                checkBox.setText(value.getSkuValue());
                valuesLayout.addView(checkBox);
                checkBoxes.add(checkBox);
                values.add(value);
            }
        }
    }

    private SkuBean selected() {
        List<SKUValue> checked = new ArrayList<>();
        for (int i = 0; i < checkBoxes.size(); i++) {
            if (checkBoxes.get(i).isChecked()) {
                checked.add(values.get(i));
            }
        }
        // With nothing checked, the bean is built from an empty list.
        return SkuBean.newSkuBean(checked);
    }

    public void setDismissListener(PopupWindow.OnDismissListener dismissListener) {
        popup.setOnDismissListener(dismissListener);
    }

    public void setOnSkuSelectedListener(OnSkuSelectedListener listener) {
        this.listener = listener;
    }

    public void show(View anchor) {
        popup.showAsDropDown(anchor);
    }

    public void dismiss() {
        popup.dismiss();
    }

    /**
     * 清除勾选
     */
    public void reset() {
        for (CheckBox checkBox : checkBoxes) {
            checkBox.setChecked(false);
        }
    }
}
