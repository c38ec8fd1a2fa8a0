/*
 * Full-screen overlay with a tappable shade, a replaceable header and a twelve-key pad. show binds
 * the keyboard to an attached view and a NumberInputListener, and the digit and delete keys edit
 * through that listener. Confirm, show and hide events go to the separate keyboard and hide
 * listeners. The view starts hidden, and show must run before any key press because input is used
 * without a null check.
 */
package com.melvaren.app.widget.keyboard;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melvaren.app.catering.R;
import com.melvaren.app.listener.NumberInputListener;

/**
 * 描述：底部弹出的数字键盘, 上方是半透明的遮罩(点击收起). 数字键交给输入方的onDigit(数字),
 * 删除键交给onDelete(); 确定键和收起经监听回调.
 */
public class NumericKeyboardWithShadowView extends FrameLayout {

    /**
     * Keys are laid out three per row: 1–3, 4–6, 7–9, then delete, 0, confirm. onKey matches the
     * two word labels by their text, so renaming them here means changing onKey too.
     */
    private static final String[] KEYS = {"1", "2", "3", "4", "5", "6", "7", "8", "9", "删除", "0", "确定"};

    public interface OnKeyboardHideListener {
        void onHideTip();
    }

    /**
     * This extends the hide interface, but hide only calls the listener set through
     * setOnKeyboardHideListener, not this one.
     */
    public interface OnKeyboardListener extends OnKeyboardHideListener {

        void onKeyboardShow(View keyboard, View attachedView);

        void onKeyboardConfirm(View keyboard, View attachedView);

        /**
         * 每输入一个数字后回调, 输入方可在此限制数值
         */
        void onKeyboardLimit(View keyboard, View attachedView);
    }

    private final FrameLayout headerLayout;
    private View attachedView;
    private NumberInputListener input;
    private OnKeyboardListener keyboardListener;
    private OnKeyboardHideListener hideListener;

    public NumericKeyboardWithShadowView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.view_numeric_keyboard, this, true);
        headerLayout = findViewById(R.id.keyboard_header_fl);
        findViewById(R.id.keyboard_shadow_view).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                hide();
            }
        });
        LinearLayout keysLayout = findViewById(R.id.keyboard_keys_ll);
        LinearLayout row = null;
        for (int i = 0; i < KEYS.length; i++) {
            // A new row starts at every third key. i = 0 creates the first row, so row is never
            // null when a key is added to it.
            if (i % 3 == 0) {
                row = new LinearLayout(context);
                keysLayout.addView(row);
            }
            final String key = KEYS[i];
            TextView keyView = (TextView) inflater.inflate(R.layout.item_keyboard_key, row, false);
            keyView.setText(key);
            keyView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    onKey(key);
                }
            });
            row.addView(keyView);
        }
        setVisibility(GONE);
    }

    private void onKey(String key) {
        // Confirm does not hide the keyboard; the listener has to call hide if it wants that.
        if ("确定".equals(key)) {
            if (keyboardListener != null) {
                keyboardListener.onKeyboardConfirm(this, attachedView);
            }
        } else if ("删除".equals(key)) {
            input.onDelete();
        } else {
            // The limit callback runs after the digit is applied, so the listener sees the new
            // value and can correct it. Delete gets no limit callback.
            input.onDigit(Integer.parseInt(key));
            if (keyboardListener != null) {
                keyboardListener.onKeyboardLimit(this, attachedView);
            }
        }
    }

    public void setHeaderView(View headerView) {
        // Replaces any earlier header, so at most one header is shown.
        headerLayout.removeAllViews();
        headerLayout.addView(headerView);
    }

    public void show(View attachedView, NumberInputListener input) {
        this.attachedView = attachedView;
        this.input = input;
        // attachedView and input are replaced on every show, so later keys go to the most recent
        // caller.
        setVisibility(VISIBLE);
        if (keyboardListener != null) {
            keyboardListener.onKeyboardShow(this, attachedView);
        }
    }

    public void hide() {
        setVisibility(GONE);
        if (hideListener != null) {
            hideListener.onHideTip();
        }
    }

    public void setOnKeyboardListener(OnKeyboardListener listener) {
        keyboardListener = listener;
    }

    public void setOnKeyboardHideListener(OnKeyboardHideListener listener) {
        hideListener = listener;
    }
}
