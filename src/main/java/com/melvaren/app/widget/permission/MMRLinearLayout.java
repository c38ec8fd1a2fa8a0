/*
 * LinearLayout whose visibility follows AccountSession.hasPermission for a code. It stays visible
 * until setCheckPermission is called, and later permission changes only take effect on the next
 * call.
 */
package com.melvaren.app.widget.permission;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.melvaren.useragent.AccountSession;

/**
 * 描述：当前角色没有权限码时隐藏的LinearLayout
 */
public class MMRLinearLayout extends LinearLayout {

    public MMRLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * 有权限时显示, 否则GONE
     */
    public void setCheckPermission(int code) {
        setVisibility(AccountSession.hasPermission(code) ? VISIBLE : GONE);
    }
}
