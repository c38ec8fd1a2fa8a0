/*
 * Bottom-anchored popup with a title line above a plain list of options. setOptions copies the
 * strings and rebinds the list. A tap closes the popup and, if a listener is set, reports the
 * tapped position and its text.
 */
package com.melvaren.app.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * 描述：底部弹出的选项列表, 点一项后关闭
 */
public class ListSelectPopup {

    public interface OnOptionSelectedListener {

        void onOptionSelected(int position, String text);
    }

    private final Context context;
    private final PopupWindow popup;
    private final ListView listView;
    /**
     * Own copy of the options; taps index into it, so the position and text always come from the
     * last setOptions.
     */
    private final List<String> options = new ArrayList<>();
    private OnOptionSelectedListener listener;

    public ListSelectPopup(Context context, String title) {
        this.context = context;
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setBackgroundColor(Color.WHITE);
        TextView titleTv = new TextView(context);
        titleTv.setText(title);
        titleTv.setGravity(Gravity.CENTER);
        // 12 dp is converted by hand with density, for example 24 px at density 2; the cast drops
        // any fraction.
        int padding = (int) (12 * context.getResources().getDisplayMetrics().density);
        titleTv.setPadding(padding, padding, padding, padding);
        layout.addView(titleTv);
        listView = new ListView(context);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The popup closes even when no listener is set.
                popup.dismiss();
                if (listener != null) {
                    listener.onOptionSelected(position, options.get(position));
                }
            }
        });
        layout.addView(listView);
        // Focusable, full width and wrapping its content; with the background and outside touch
        // set, a tap outside dismisses it.
        popup = new PopupWindow(layout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        popup.setBackgroundDrawable(new ColorDrawable(0x33112233));
        popup.setOutsideTouchable(true);
    }

    public void setOptions(List<String> list) {
        options.clear();
        options.addAll(list);
        // A fresh adapter over the copied list, using the platform's one-line row layout.
        listView.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, options));
    }

    public void setOnOptionSelectedListener(OnOptionSelectedListener listener) {
        this.listener = listener;
    }

    public void show(View anchor) {
        // Gravity.BOTTOM with showAtLocation places the popup at the bottom of the window,
        // whatever the anchor's position; the anchor only supplies the window.
        popup.showAtLocation(anchor, Gravity.BOTTOM, 0, 0);
    }
}
