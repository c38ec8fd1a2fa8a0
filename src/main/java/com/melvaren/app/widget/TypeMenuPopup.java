/*
 * Drop-down list with one row per given type name. Tapping a row hands that exact string to the
 * listener and closes the popup. An empty array gives an empty popup.
 */
package com.melvaren.app.widget;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.melvaren.app.catering.R;

/**
 * 描述：单据类型的下拉菜单, 选中后把类型名交给监听者
 */
public class TypeMenuPopup extends PopupWindow {

    public interface OnTypeListener {

        void showTypeLabel(String type);
    }

    public TypeMenuPopup(Context context, String[] types, final OnTypeListener listener) {
        super(context);
        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setBackgroundColor(context.getResources().getColor(R.color.white));
        LayoutInflater inflater = LayoutInflater.from(context);
        // Each anonymous listener captures its own type, so the callback reports the row that was
        // actually tapped.
        for (final String type : types) {
            TextView item = (TextView) inflater.inflate(R.layout.item_popup_option, content, false);
            item.setText(type);
            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.showTypeLabel(type);
                    dismiss();
                }
            });
            content.addView(item);
        }
        setContentView(content);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setFocusable(true);
        // A non-null background lets outside touches and the back key dismiss a focusable
        // PopupWindow on older platform versions.
        setBackgroundDrawable(new ColorDrawable());
    }

    public void show(View anchor) {
        showAsDropDown(anchor);
    }
}
