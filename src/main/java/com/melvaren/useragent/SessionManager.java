package com.melvaren.useragent;

import android.content.Context;

import com.melvaren.lib.modcore.model.UserInfo;

/**
 * 描述：管理当前会话, 首次启动为离线会话
 */
public class SessionManager {

    private static SessionManager instance;

    private final Context context;
    private AppSession currentSession;

    private SessionManager(Context context) {
        this.context = context;
        currentSession = loadSession();
    }

    public static synchronized SessionManager getInstance(Context context) {
        if (instance == null) {
            instance = new SessionManager(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * 进程启动时建立会话
     */
    public static synchronized void init(Context context) {
        instance = new SessionManager(context.getApplicationContext());
    }

    static synchronized SessionManager peek() {
        return instance;
    }

    /**
     * 重新读取当前会话
     */
    public static synchronized void refresh() {
        if (instance != null) {
            instance.currentSession = instance.loadSession();
        }
    }

    public AppSession getCurrentSession() {
        return currentSession;
    }

    public UserInfo getUserInfo() {
        return currentSession.getUserInfo();
    }

    private AppSession loadSession() {
        return new OfflineSession(context);
    }
}
