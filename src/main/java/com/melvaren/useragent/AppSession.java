package com.melvaren.useragent;

import android.content.Context;

import com.melvaren.lib.modcore.model.UserInfo;

/**
 * 描述：当前会话, 离线或在线
 */
public abstract class AppSession {

    protected final Context context;

    protected AppSession(Context context) {
        this.context = context;
    }

    /**
     * 离线会话没有用户
     */
    public UserInfo getUserInfo() {
        return null;
    }
}
