/*
 * Bottom dialog built from the arrays given to setItems: a header text, one tappable row per
 * non-empty title with an optional top icon, and a cancel row. setItems must be called before the
 * dialog is shown, because onCreateDialog reads those fields when it builds the view. Tapping a
 * row only reports its title; the dialog stays open until the caller dismisses it or cancel is
 * tapped.
 */
package com.melvaren.app.widget.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melvaren.app.catering.R;

/**
 * 描述：底部弹出的功能菜单: 说明文字, 各项(图标和名称, 名称为空的项不显示), 取消
 */
public class BottomFunctionDialog extends DialogFragment {

    public interface OnFunctionSelectedListener {

        void onFunctionSelected(String title);
    }

    private String tag;
    private String[] titles = new String[0];
    private int[] icons = new int[0];
    private OnFunctionSelectedListener listener;

    public void setItems(String tag, String[] titles, int[] icons, OnFunctionSelectedListener listener) {
        this.tag = tag;
        // Null arrays become empty ones, so the loop in onCreateDialog never sees null.
        this.titles = titles == null ? new String[0] : titles;
        this.icons = icons == null ? new int[0] : icons;
        this.listener = listener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View content = inflater.inflate(R.layout.dialog_bottom_function, null);
        ((TextView) content.findViewById(R.id.bottom_function_tag_tv)).setText(tag);
        LinearLayout items = content.findViewById(R.id.bottom_function_items_ll);
        // The index i walks titles and is also used for icons. This keeps icons[i] paired with
        // titles[i] even when empty titles are skipped.
        for (int i = 0; i < titles.length; i++) {
            final String title = titles[i];
            if (TextUtils.isEmpty(title)) {
                continue;
            }
            TextView item = (TextView) inflater.inflate(R.layout.item_bottom_function, items, false);
            item.setText(title);
            // An icons array shorter than titles, or an entry of 0, means no icon. The drawable
            // goes in the top slot, above the text.
            if (i < icons.length && icons[i] != 0) {
                item.setCompoundDrawablesWithIntrinsicBounds(0, icons[i], 0, 0);
            }
            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onFunctionSelected(title);
                    }
                }
            });
            items.addView(item);
        }
        content.findViewById(R.id.bottom_function_cancel_tv).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        dialog.setContentView(content);
        Window window = dialog.getWindow();
        // getWindow can return null, hence the check. Bottom gravity and match-parent width turn
        // the plain dialog into a full-width bar at the bottom.
        if (window != null) {
            window.setGravity(Gravity.BOTTOM);
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        return dialog;
    }
}
