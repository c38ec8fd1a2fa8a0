/*
 * Session used while signed out. Its book always lives in the fixed offline.db database.
 */
package com.melvaren.useragent;

import android.content.Context;

/**
 * 描述：未登录时的本地会话
 */
public class OfflineSession extends AppSession {

    public OfflineSession(Context context) {
        super(context);
    }

    @Override
    protected String getDatabaseName() {
        return "offline.db";
    }
}
