/*
 * Process start-up entry that only forwards the context to SessionManager.init and keeps no state
 * of its own.
 */
package com.melvaren.lib.modservice.service;

import android.content.Context;

import com.melvaren.useragent.SessionManager;

/**
 * 描述：服务化初始化, 每个进程启动时调用
 */
public class ServiceManager {

    public static void init(Context context) {
        SessionManager.init(context);
    }
}
