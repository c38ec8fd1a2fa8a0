/*
 * TextView that hides itself unless AccountSession grants a permission code. The code is read from
 * the checkPermission attribute at inflation or passed later to setCheckPermission.
 */
package com.melvaren.app.widget.permission;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.TextView;

import com.melvaren.app.catering.R;
import com.melvaren.useragent.AccountSession;

/**
 * 描述：当前角色没有权限码时隐藏的TextView; 权限码可在布局里用checkPermission给出
 */
public class MMRTextView extends TextView {

    public MMRTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.MMRPermission);
        // 0 is the default and means no check, so the view stays visible. The TypedArray is
        // recycled right after reading, as the platform requires.
        int code = a.getInt(R.styleable.MMRPermission_checkPermission, 0);
        a.recycle();
        if (code != 0) {
            setCheckPermission(code);
        }
    }

    /**
     * 有权限时显示, 否则GONE
     */
    public void setCheckPermission(int code) {
        setVisibility(AccountSession.hasPermission(code) ? VISIBLE : GONE);
    }
}
