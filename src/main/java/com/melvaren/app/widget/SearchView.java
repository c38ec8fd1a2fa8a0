/*
 * Compound view inflated from a layout, with an input field and a cancel button. Every text change
 * is trimmed and sent to the listener's onSearch. Cancel clears the text, hides the keyboard and
 * calls onCancel. release detaches the watcher and the listener, after which edits reach no one.
 */
package com.melvaren.app.widget;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.melvaren.app.catering.R;
import com.melvaren.lib.common.util.KeyboardUtils;

/**
 * 描述：搜索框, 输入时即搜索; 取消时清空输入
 */
public class SearchView extends LinearLayout {

    public interface OnSearchViewClickListener {

        void onCancel();

        void onSearch(String keyword);
    }

    private final EditText input;
    private OnSearchViewClickListener listener;

    /**
     * Kept in a field so release can remove the same instance that was added.
     */
    private final TextWatcher watcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            if (listener != null) {
                // Runs after each edit, including text set through setText. For example, "  tea "
                // reaches onSearch as "tea", and deleting all the text sends an empty keyword.
                listener.onSearch(s.toString().trim());
            }
        }
    };

    public SearchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflate(context, R.layout.widget_search_view, this);
        input = findViewById(R.id.search_view_et);
        input.addTextChangedListener(watcher);
        findViewById(R.id.search_view_cancel_tv).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing goes through the watcher too, so onSearch may receive an empty keyword
                // before onCancel runs.
                input.setText("");
                KeyboardUtils.hideSoftInput(getContext(), input);
                if (listener != null) {
                    listener.onCancel();
                }
            }
        });
    }

    public void setHint(String hint) {
        input.setHint(hint);
    }

    public void setHint(int resId) {
        input.setHint(resId);
    }

    public void setText(String text) {
        input.setText(text);
    }

    public void setOnSearchViewClickListener(OnSearchViewClickListener listener) {
        this.listener = listener;
    }

    public void release() {
        input.removeTextChangedListener(watcher);
        listener = null;
    }
}
