package com.melvaren.useragent;

import com.melvaren.lib.modcore.model.UserInfo;

/**
 * 描述：当前账号的状态
 */
public class AccountSession {

    public static boolean isLoggedIn() {
        SessionManager manager = SessionManager.peek();
        UserInfo userInfo = manager == null ? null : manager.getUserInfo();
        return userInfo != null && userInfo.isLogin();
    }
}
