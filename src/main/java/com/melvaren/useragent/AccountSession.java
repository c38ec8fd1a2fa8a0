package com.melvaren.useragent;

import com.melvaren.lib.modcore.model.UserInfo;
import com.melvaren.useragent.listener.AccountStateListener;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 描述：当前账号的状态与登录状态的监听
 */
public class AccountSession {

    private static final List<AccountStateListener> LISTENERS = new CopyOnWriteArrayList<>();

    public static boolean isLoggedIn() {
        SessionManager manager = SessionManager.peek();
        UserInfo userInfo = manager == null ? null : manager.getUserInfo();
        return userInfo != null && userInfo.isLogin();
    }

    public static void addListener(AccountStateListener listener) {
        if (!LISTENERS.contains(listener)) {
            LISTENERS.add(listener);
        }
    }

    static void notifyLogin() {
        for (AccountStateListener listener : LISTENERS) {
            listener.onLogin();
        }
    }

    static void notifyLogout() {
        for (AccountStateListener listener : LISTENERS) {
            listener.onLogout();
        }
    }
}
