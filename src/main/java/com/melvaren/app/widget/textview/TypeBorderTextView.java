/*
 * Short tag whose text, text colour and rounded border colour all come from the same index in
 * NAMES and COLORS.
 */
package com.melvaren.app.widget.textview;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

/**
 * 描述：带边框的单据类型标记: 1 进, 2 出, 3 盘, 4 产, 5 拼, 6 移, 7 拆
 */
public class TypeBorderTextView extends AppCompatTextView {

    private static final String[] NAMES = {"", "进", "出", "盘", "产", "拼", "移", "拆"};
    private static final int[] COLORS = {0xFF9E9E9E, 0xFFE53935, 0xFF2E7D32, 0xFF1E88E5, 0xFF8E24AA, 0xFFFB8C00,
            0xFF00897B, 0xFF6D4C41};

    public TypeBorderTextView(Context context) {
        super(context);
    }

    public TypeBorderTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setType(int type) {
        // Types outside 1–7 fall back to index 0: empty text with the first colour.
        int index = type >= 1 && type < NAMES.length ? type : 0;
        setText(NAMES[index]);
        setTextColor(COLORS[index]);
        GradientDrawable border = new GradientDrawable();
        // The stroke is one dp rounded to whole pixels, at least 1: density 2.75 gives 3 and 0.75
        // gives 1. The corners are 4 dp, for example 12 px at density 3.
        border.setStroke(Math.max(1, Math.round(getResources().getDisplayMetrics().density)), COLORS[index]);
        border.setCornerRadius(4 * getResources().getDisplayMetrics().density);
        setBackground(border);
    }
}
