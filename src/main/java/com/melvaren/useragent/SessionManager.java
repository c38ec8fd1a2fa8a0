/*
 * Holds the process-wide current session and switches it on sign-in and sign-out. Login data is
 * kept in the private session preferences. loadSession builds an OnlineSession from them when the
 * stored user counts as logged in, and an OfflineSession otherwise. signIn and signOut first write
 * or clear the preferences, then refresh the session, then notify AccountSession listeners, so
 * listeners always see the new session.
 */
package com.melvaren.useragent;

import android.content.Context;
import android.content.SharedPreferences;

import com.alibaba.fastjson.JSONObject;
import com.melvaren.lib.common.http.HttpResult;
import com.melvaren.lib.modcore.model.UserInfo;
import com.melvaren.useragent.api.UserApi;

/**
 * 描述：管理当前会话. 首次启动为离线会话, 登录后为在线会话, 登录信息存在 "session" 里.
 */
public class SessionManager {

    private static SessionManager instance;

    private final Context context;
    private final SharedPreferences prefs;
    private AppSession currentSession;

    private SessionManager(Context context) {
        this.context = context;
        prefs = context.getSharedPreferences("session", Context.MODE_PRIVATE);
        currentSession = loadSession();
    }

    /**
     * 进程启动时建立会话
     */
    public static synchronized void init(Context context) {
        // Unlike getInstance, this always replaces the instance, dropping any earlier one.
        instance = new SessionManager(context.getApplicationContext());
    }

    public static synchronized SessionManager getInstance(Context context) {
        if (instance == null) {
            instance = new SessionManager(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Returns null until init or getInstance has run. It is for callers that must not create the
     * manager.
     */
    static synchronized SessionManager peek() {
        return instance;
    }

    /**
     * 重新读取当前会话
     */
    public static synchronized void refresh() {
        if (instance != null) {
            // Only the field changes. Code holding the old AppSession, such as a running
            // WebServer, keeps using it.
            instance.currentSession = instance.loadSession();
        }
    }

    public UserAgent getUserAgent() {
        return new UserAgent();
    }

    public AppSession getCurrentSession() {
        return currentSession;
    }

    public UserInfo getUserInfo() {
        // Null while offline, because OfflineSession has no user.
        return currentSession.getUserInfo();
    }

    /**
     * 注册账号, 成功返回null, 否则返回原因
     */
    public String register(String phone, String password) {
        HttpResult result = new UserApi().register(phone, password);
        return HttpResult.SUCCESS.equals(result.getStatus()) ? null : result.getMessage();
    }

    /**
     * 登录, 成功后切换到在线会话并返回null, 否则返回原因. 须在后台线程调用.
     */
    public String signIn(String phone, String password) {
        HttpResult result = new UserApi().login(phone, password);
        if (!HttpResult.SUCCESS.equals(result.getStatus())) {
            return result.getMessage();
        }
        JSONObject data = JSONObject.parseObject(result.getData());
        // commit writes synchronously, so the thread blocks until the values are stored, before
        // the session is rebuilt.
        prefs.edit()
                .putString("userId", data.getString("userId"))
                .putString("token", data.getString("token"))
                .putString("phone", data.getString("phone"))
                .putString("bookId", data.getString("bookId"))
                .putString("appKey", data.getString("appKey"))
                .commit();
        refresh();
        AccountSession.notifyLogin();
        return null;
    }

    /**
     * 退出登录, 回到离线会话. 须在后台线程调用.
     */
    public void signOut() {
        UserInfo userInfo = getUserInfo();
        if (userInfo != null) {
            // The server logout uses the current token and its result is not checked. The local
            // sign-out goes ahead either way.
            new UserApi().logout(userInfo.getToken());
        }
        // Clearing every key makes the next loadSession read null for all user fields.
        prefs.edit().clear().commit();
        refresh();
        AccountSession.notifyLogout();
    }

    private AppSession loadSession() {
        UserInfo userInfo = new UserInfo();
        userInfo.setUserId(prefs.getString("userId", null));
        userInfo.setToken(prefs.getString("token", null));
        userInfo.setPhone(prefs.getString("phone", null));
        userInfo.setBookId(prefs.getString("bookId", null));
        // The session type depends only on UserInfo.isLogin for the stored values. appKey defaults
        // to an empty string.
        if (userInfo.isLogin()) {
            return new OnlineSession(context, userInfo, prefs.getString("appKey", ""));
        }
        return new OfflineSession(context);
    }
}
